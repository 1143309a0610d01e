/*
 * Routes the connect screen's button clicks by kind: 0 calls attemptConnect, and any other value
 * opens the pairing-code screen and finishes this one.
 */
package wizardactions;

import android.content.Intent;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * The connect screen's buttons: 0 connects, 1 switches to pairing by code.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final CmsConnectActivity activity;
    public final int kind;

    public ButtonClickListener(CmsConnectActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            activity.attemptConnect();
        } else {
            activity.startActivity(new Intent(activity, CmsConnectCodeActivity.class));
            // Finishing takes the connect screen off the back stack, so Back does not return to
            // it.
            activity.finish();
        }
    }
}
