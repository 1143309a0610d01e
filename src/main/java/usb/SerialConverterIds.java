package usb;

/**
 * Prolific PL2303 USB-serial chips: vendor and product id pairs.
 */
public final class SerialConverterIds {
    /**
     * Each entry is {vendorId, productId}; all rows share one vendor.
     */
    public static final int[][] ids = {
            {0x067B, 0x2303}, {0x067B, 0x23A3}, {0x067B, 0x23C3}, {0x067B, 0x23D3},
    };

    private SerialConverterIds() {
    }
}
