package usb;

/**
 * WCH CH34x USB-serial chips: vendor and product id pairs.
 */
public final class SerialControllerIds {
    /**
     * Each entry is {vendorId, productId}; all rows share one vendor.
     */
    public static final int[][] ids = {
            {0x1A86, 0x7523}, {0x1A86, 0x5523},
    };

    private SerialControllerIds() {
    }
}
