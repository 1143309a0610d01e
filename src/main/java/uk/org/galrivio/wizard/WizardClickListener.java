/*
 * Handles clicks on two wizard screens by kind. Kind 3 replaces the pairing-code screen with the
 * connect screen, and any other kind runs the licence check, so activity must be of the matching
 * class or the cast throws.
 */
package uk.org.galrivio.wizard;

import android.content.Intent;
import android.view.View;

import com.signage.player.R;

/**
 * The click listener for the wizard screens:
 * 3 leaves pairing by code for the connect screen, 4 runs the licence check.
 */
public final class WizardClickListener implements View.OnClickListener {
    public final Object activity;
    public final int kind;

    public WizardClickListener(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 3) {
            CmsConnectCodeActivity code = (CmsConnectCodeActivity) activity;
            code.startActivity(new Intent(code, CmsConnectActivity.class));
            code.finish();
            return;
        }
        LicenceCheckActivity licence = (LicenceCheckActivity) activity;
        // A stored task means a check is already running, so repeat clicks are ignored.
        if (licence.licenceTask != null) {
            return;
        }
        // Surrounding blanks are trimmed, so an e-mail made only of spaces counts as empty.
        String email = licence.emailField.getText().toString().trim();
        if (email.isEmpty()) {
            licence.emailField.setError(licence.getString(R.string.wizard_error_field_required));
            licence.emailField.requestFocus();
            return;
        }
        licence.updateVisibility(true, false);
        // The task is stored before it runs, so the guard above blocks a second start.
        licence.licenceTask = licence.new ManualLicenceCheckTask(email);
        licence.licenceTask.execute((Void) null);
    }
}
