package usb;

/**
 * Silicon Labs CP210x USB-serial chips: vendor and product id pairs.
 */
public final class SerialBridgeIds {
    /**
     * Each entry is {vendorId, productId}; all rows share one vendor.
     */
    public static final int[][] ids = {
            {0x10C4, 0xEA60}, {0x10C4, 0xEA70}, {0x10C4, 0xEA71},
    };

    private SerialBridgeIds() {
    }
}
