/*
 * Runnable that JPEG-encodes a captured bitmap at quality 90, optionally scaled to a configured
 * size, and submits the bytes through the SOAP client. It skips the work when settings are
 * disabled or when the client reports API version 3. The bitmap is recycled in every case once run
 * ends, including after early returns and exceptions.
 */
package xmds;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.AppHelpers;

import java.io.ByteArrayOutputStream;

import app.stats.LogEntry;
import app.webservice.SoapClient;

public final class ScreenshotTask implements Runnable {
    public Context context;
    public Bitmap bitmap;
    public ErrorReporter lock;

    public ScreenshotTask(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        try {
            Thread.currentThread();
            // Blocks until the dispatcher lock is free.
            synchronized (this.lock) {
            }
            if (AppSettings.disabled) {
                return;
            }
            SoapClient soapClient = AppHelpers.soapClient(this.context);
            if (soapClient.apiVersion() != 3) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // A maxScreenshotSize of 0 sends the bitmap unscaled. Otherwise it sets the longer
                // side and keeps the aspect ratio: with 800, a 1920x1080 image becomes 800x450 and
                // a 1080x1920 one becomes 450x800.
                int width = AppSettings.maxScreenshotSize;
                if (width != 0) {
                    int height;
                    if (this.bitmap.getWidth() > this.bitmap.getHeight()) {
                        height = (int) (width / (((float) this.bitmap.getWidth()) / ((float) this.bitmap.getHeight())));
                    } else {
                        height = width;
                        width = (int) ((((float) this.bitmap.getWidth()) / ((float) this.bitmap.getHeight())) * ((float) width));
                    }
                    Bitmap createScaledBitmap = Bitmap.createScaledBitmap(this.bitmap, width, height, true);
                    createScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    createScaledBitmap.recycle();
                } else {
                    this.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                }
                soapClient.submitScreenshot(baos.toByteArray());
            }
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(this.context, "XFA:ScreenShotDispatch - Run", e.getMessage()), true);
        } finally {
            // This runs even on early return or failure, so the bitmap passed to the constructor
            // is released and must not be used after run.
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }
}
