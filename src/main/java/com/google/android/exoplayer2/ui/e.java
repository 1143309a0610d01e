package com.google.android.exoplayer2.ui;

import android.content.Intent;
import android.view.View;

import com.signage.player.R;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.CmsConnectCodeActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * The app's own click listener for the wizard screens (this package is where the build put it):
 * 3 leaves pairing by code for the connect screen, 4 runs the licence check.
 */
public final class e implements View.OnClickListener {
    public final Object activity;
    public final int kind;

    public e(Object activity, int kind) {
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
        if (licence.licenceTask != null) {
            return;
        }
        String email = licence.emailField.getText().toString().trim();
        if (email.isEmpty()) {
            licence.emailField.setError(licence.getString(R.string.wizard_error_field_required));
            licence.emailField.requestFocus();
            return;
        }
        licence.updateVisibility(true, false);
        licence.licenceTask = licence.new ManualLicenceCheckTask(email);
        licence.licenceTask.execute((Void) null);
    }
}
