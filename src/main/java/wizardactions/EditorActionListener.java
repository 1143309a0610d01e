/*
 * Connects on any editor action from the server key field, whatever its action id or key event.
 */
package wizardactions;

import android.view.KeyEvent;
import android.widget.TextView;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * The keyboard's action on the server key field connects.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final CmsConnectActivity activity;

    public EditorActionListener(CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        activity.attemptConnect();
        // Returning true marks the action as handled, so no default action runs.
        return true;
    }
}
