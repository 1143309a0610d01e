package listeners;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Shows or masks the pairing code as the check box says.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final CmsConnectCodeActivity activity;
    public final int kind;

    public CheckedChangeListener(CmsConnectCodeActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.codeView.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
    }
}
