/*
 * Shows an external video input by broadcasting intents with the action
 * "php.intent.action.EXTERNAL_SOURCE_VIEW": start sends isOpen true with position, size and a
 * numeric source, and stop sends isOpen false. The widget has no view or content of its own. It is
 * available only when ready and InstallationState.isTpvDevice returns true.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.diagnostics.Layout;
import xmds.InstallationState;

public final class VideoInWidget extends MediaWidget {
    @Override
    public boolean isAvailable() {
        if (!isReady()) {
            return false;
        }
        return InstallationState.isTpvDevice();
    }

    @Override
    public void markReady() {
        ready = true;

        // Full screen copies the layout's offsets and size into top, right, zOrder and left, which
        // start sends as y, x, width and height.
        if (mediaOptions.getOptionOrDefault("showFullScreen", "0").equals("1")) {
            // Full screen this media item
            Layout l = region.layout;
            top = l.offsetY;
            right = l.offsetX;
            zOrder = l.width;
            left = l.height;
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void stop() {
        // Without a player the broadcast is skipped but the base stop still runs.
        if (player != null) {
            Intent mIntentFreeScreen = new Intent();
            mIntentFreeScreen.setAction("php.intent.action.EXTERNAL_SOURCE_VIEW");
            mIntentFreeScreen.putExtra("isOpen", false);
            // The flag is added only on API 26 and later, the same as in start.
            if (Build.VERSION.SDK_INT >= 26)
                mIntentFreeScreen.addFlags(0x01000000);

            player.sendBroadcast(mIntentFreeScreen);
        }

        super.stop();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void start(int trigger) {
        if (player != null) {
            // Set up the parameters
            String sourceId = mediaOptions.getOptionOrDefault("sourceId", "HDMI").toLowerCase();
            int tvSourceId;

            switch (sourceId) {
                case "rgb":
                    tvSourceId = 5;
                    break;
                case "dvi":
                    tvSourceId = 14;
                    break;
                case "dp":
                    tvSourceId = 10;
                    break;
                case "hdmi4":
                    tvSourceId = 25;
                    break;
                case "hdmi3":
                    tvSourceId = 15;
                    break;
                case "hdmi2":
                    tvSourceId = 6;
                    break;
                case "ops":
                    tvSourceId = 11;
                    break;
                default:
                    tvSourceId = 13;
                    break;
            }

            // Intent extras
            Intent data = new Intent();
            data.setAction("php.intent.action.EXTERNAL_SOURCE_VIEW");
            data.putExtra("isOpen", true);
            // x comes from right, y from top, width from zOrder and height from left.
            data.putExtra("x_position", right);
            data.putExtra("y_position", top);
            data.putExtra("width", zOrder);
            data.putExtra("height", left);
            data.putExtra("source", tvSourceId);
            if (Build.VERSION.SDK_INT >= 26)
                data.addFlags(0x01000000);

            player.sendBroadcast(data);
        }

        // The base start runs even when there is no player to broadcast through.
        super.start(0);
    }

    @Override
    public boolean hasContent() {
        return false;
    }

    @Override
    public View getView() {
        return null;
    }
}
