package usb;

/**
 * FTDI USB-serial chips: vendor and product id pairs.
 */
public final class SerialAdapterIds {
    /**
     * Each entry is {vendorId, productId}; all rows share one vendor.
     */
    public static final int[][] ids = {
            {0x0403, 0x6001}, {0x0403, 0x6010}, {0x0403, 0x6011}, {0x0403, 0x6014}, {0x0403, 0x6015},
    };

    private SerialAdapterIds() {
    }
}
