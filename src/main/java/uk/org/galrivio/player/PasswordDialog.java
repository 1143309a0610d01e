package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.signage.player.R;

/**
 * Returns the typed password to the host activity; targetId says which action to open once it is
 * accepted.
 */
public final class PasswordDialog extends DialogFragment {
	public int targetId;

	public PasswordDialogListener listener;

	// The activity that creates an instance of this dialog fragment must
	// implement this interface in order to receive event callbacks.
	// Each method passes the DialogFragment in case the host needs to
	// query it.
	public interface PasswordDialogListener {
		void onPasswordEntered(PasswordDialog dialog, String password);

		void onCancelled();
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement PasswordDialogListener or attach fails with
			// ClassCastException.
			this.listener = (PasswordDialogListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View view = getActivity().getLayoutInflater().inflate(R.layout.settings_password_dialog, null);
		builder.setView(view);
		final EditText passwordField = (EditText) view.findViewById(R.id.settings_password);
		// Not cancelable, so the dialog can only close through OK or Cancel. The fragment's own flag
		// is the one its dialog gets.
		setCancelable(false);
		builder.setTitle(R.string.password_text).setCancelable(false).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				String password = passwordField.getText().toString();
				// The password is passed on unchecked; the listener decides whether it matches.
				listener.onPasswordEntered(PasswordDialog.this, password);
			}
		})
				.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onCancelled();
					}
				});
		return builder.create();
	}
}
