/*
 * Shows a StatusInfo report and licence error in a dialog and refreshes both every ten seconds
 * while it is open. onCreateDialog inflates the layout, keeps the two TextViews and fills them
 * once if infoScreen is already set. It then starts a Timer whose background task hands updateTask
 * to the UI thread. infoScreen must be assigned before the dialog is created, or the first fill
 * and every refresh are skipped. onDismiss raises the stopped flag, cancels the timer and clears
 * infoScreen, and late ticks are dropped after that.
 */
package app.diagnostics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.signage.player.R;

import java.util.Timer;
import java.util.TimerTask;

import app.stats.LogEntry;
import xmds.ErrorReporter;

/**
 * Information on the app and its status in a dialog.
 */
public final class InfoDialog extends DialogFragment {
    /**
     * Set only in onDismiss. The timer task checks it so that no further UI refresh is posted once
     * the dialog has been dismissed.
     */
    public boolean stopped = false;

    /**
     * Set the Info screen.
     */
    public StatusInfo infoScreen = null;
    /**
     * Found in onCreateDialog and null before then, which is why updateTask tests both views
     * before writing to them.
     */
    public TextView infoText = null;
    public TextView errorText = null;
    /**
     * A new Timer is created on each onCreateDialog call; onDismiss cancels it and sets this back
     * to null.
     */
    public Timer timer = null;
    /**
     * Runs on the UI thread. If onDismiss cleared infoScreen after the timer's check, getStatus
     * throws a NullPointerException here, which is swallowed so that tick is simply lost.
     */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (infoText != null)
                    infoText.setText(infoScreen.getStatus());
                if (errorText != null)
                    errorText.setText(infoScreen.getLicenceError());
            } catch (NullPointerException e) {

            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.infoscreen_dialog, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialog)
                .setTitle(R.string.infoscreen_dialog_heading);

        // A missing view id makes setText throw. The error is logged, and the dialog is still
        // built, only without initial text.
        try {
            infoText = (TextView) dialog.findViewById(R.id.infoscreen_text);
            errorText = (TextView) dialog.findViewById(R.id.infoscreen_error_text);
            if (infoScreen != null) {
                infoText.setText(infoScreen.getStatus());
                errorText.setText(infoScreen.getLicenceError());
            }

        } catch (NullPointerException ex) {
            ErrorReporter.sendLog(new LogEntry(getActivity()
                    .getApplicationContext(), "XFA:InfoScreenDialog", "NullPointer setting up info screen - must be one of the text views"), true);
        }

        // Add action buttons
        builder.setNegativeButton("Close", new DismissListener());

        // Setup the timer to update from the info screen
        timer = new Timer();
        // Delay 0 and period 10000 ms: the first refresh is requested at once, then one every 10 s
        // on the Timer's own thread. getActivity() is null once the fragment is detached, and the
        // resulting exception is caught.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    if (!stopped && infoScreen != null) {
                        getActivity().runOnUiThread(updateTask);
                    }
                } catch (NullPointerException e) {
                }
            }
        }, 0, 10000);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Set before the timer is cancelled so that a tick already running sees it and posts
        // nothing.
        stopped = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        infoScreen = null;
        // The parent's dismiss handling runs only after the timer and report source are released.
        super.onDismiss(dialog);
    }

}
