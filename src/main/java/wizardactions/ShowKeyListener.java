/*
 * Rebuilds the server key field's input type each time the check box toggles.
 */
package wizardactions;

import android.text.InputType;
import android.widget.CompoundButton;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Shows or masks the server key as the check box says.
 */
public final class ShowKeyListener implements CompoundButton.OnCheckedChangeListener {
    public final CmsConnectActivity activity;

    public ShowKeyListener(CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The text class is always kept and only the variation changes: checked gives a visible
        // password, unchecked a masked one.
        activity.serverKeyField.setInputType(InputType.TYPE_CLASS_TEXT
                | (checked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }
}
