/*
 * Builds a dialog fragment that shows the app name as its title and a message formatted from the
 * version name and version code, with one OK button that only closes it.
 */
package app.diagnostics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.signage.player.R;

import xmds.InstallationState;

/**
 * Shows the app's name and version.
 */
public final class AboutDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, InstallationState.getVersionName(getActivity()), InstallationState.getVersionCode(getActivity())))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
