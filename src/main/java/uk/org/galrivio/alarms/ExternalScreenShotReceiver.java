/*
 * Turns a shared image into a screenshot event: for image MIME types it reads the stream URI extra
 * and posts that URI's path on the default event bus.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import schedule.ExternalScreenShotEvent;

import org.greenrobot.eventbus.EventBus;

public class ExternalScreenShotReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getType();
        if (type != null && type.startsWith("image/")) {
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A missing stream extra ends handling with nothing posted.
            if (streamUri == null) {
                return;
            }

            String streamString = streamUri.getPath();
            EventBus.getDefault().post(new ExternalScreenShotEvent(streamString));
        }
    }

}
