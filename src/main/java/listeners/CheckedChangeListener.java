/*
 * Toggles the pairing code field on the connect-code screen between plain and masked text whenever
 * the linked check box changes state.
 */
package listeners;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Shows or masks the pairing code as the check box says.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final CmsConnectCodeActivity activity;

    public CheckedChangeListener(CmsConnectCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // A null transformation method shows the raw characters, while the shared password
        // transformation instance masks each one.
        activity.codeView.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
    }
}
