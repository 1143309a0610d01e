/*
 * Queues a USB request after writing the given buffer and length straight into UsbRequest's
 * declared fields mBuffer and mLength through reflection, then hands off to the normal queue call.
 */
package app.usb;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public final class UsbRequestCompat extends UsbRequest {
    public final boolean queue(ByteBuffer buffer, int length) {
        try {
            Field bufferField = UsbRequest.class.getDeclaredField("mBuffer");
            Field lengthField = UsbRequest.class.getDeclaredField("mLength");
            bufferField.setAccessible(true);
            lengthField.setAccessible(true);
            bufferField.set(this, buffer);
            lengthField.set(this, length);
        } catch (Exception error) {
            throw new RuntimeException(error);
        }
        return super.queue(buffer, length);
    }
}
