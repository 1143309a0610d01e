package app.usb;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public final class UsbRequestCompat extends UsbRequest{
    /**
     * Sets the private mBuffer and mLength fields before queueing. A missing field or denied
     * access becomes a RuntimeException.
     */
    public final boolean queue(ByteBuffer byteBuffer, int i) {
        Field declaredField;
        try {
            declaredField = UsbRequest.class.getDeclaredField("mBuffer");
            Field declaredField2 = UsbRequest.class.getDeclaredField("mLength");
            declaredField.setAccessible(true);
            declaredField2.setAccessible(true);
            declaredField.set(this, byteBuffer);
            declaredField2.set(this, Integer.valueOf(i));
        } catch (Exception error) {
            throw new RuntimeException(error);
        }
        return super.queue(byteBuffer, i);
    }
}
