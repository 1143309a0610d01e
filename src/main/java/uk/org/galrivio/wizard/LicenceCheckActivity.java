/*
 * Lets the user enter the email address used for licensing and checks the licence for it in the
 * background. onCreate fills the field from settings, locks it when the licence comes from the
 * CMS, and shows the current licence state. ManualLicenceCheckTask saves the address, reloads
 * settings, tries the remote check and then the local one, and stores the outcome. On completion
 * it either swaps the form for a success message and queues the deferred task, or puts an error on
 * the field. updateVisibility drives these transitions and is shared by the success, failure and
 * cancel paths.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;



import com.signage.player.R;

import tasks.DeferredTask;

import logging.Logger;

import xmds.AppSettings;
import xmds.InstallationState;
import xmds.LicenceChecker;

public class LicenceCheckActivity extends Activity {
   
    /**
     * Cleared in both onPostExecute and onCancelled, so a new check can be started once the
     * previous one has ended.
     */
    public ManualLicenceCheckTask licenceTask = null;

    public EditText emailField;
    public View scrollView;
    public View successMessageView;
    public View progressView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_check);

        emailField = findViewById(R.id.wizard_licence_code);
        emailField.setText(AppSettings.email);
        // When the CMS supplies the licence, the address cannot be edited here; otherwise the note
        // about the CMS is hidden and the cursor moves to the end of the prefilled address.
        if(AppSettings.licenceProvidedByCms) {
            emailField.setEnabled(false);
        }
        else {
            findViewById(R.id.wizard_licence_email_in_cms).setVisibility(View.GONE);
            Editable text = emailField.getText();
            Selection.setSelection(text, text.length());
        }

        // Update the label with the current state
        TextView licenceInfoView = findViewById(R.id.wizard_licence_existing_info);
        String information;
        if(InstallationState.isLicensed(getApplicationContext())) {
            // The trial text takes the remaining days as its format argument; the label is shown
            // only when the device is licensed.
            if(InstallationState.licenceType.equals("trial")) {
                information = String.format(getApplicationContext().getString(R.string.licence_dialog_currentstate_trial), InstallationState.getTrialDaysLeft(getApplicationContext()));
            } else {
                information = getApplication().getString(R.string.licence_dialog_currentstate_licenced);
            }
            licenceInfoView.setVisibility(View.VISIBLE); 
        } else {
            information = getApplication().getString(R.string.licence_dialog_currentstate_not_licenced);
            licenceInfoView.setVisibility(View.GONE); 
        }
        licenceInfoView.setText(information);

        Button button = findViewById(R.id.wizard_licence_button);
        button.setOnClickListener(new WizardClickListener(this, 4));

        Button skipButton = findViewById(R.id.wizard_licence_skip);
        skipButton.setOnClickListener(new SkipClickListener(this));

        scrollView = findViewById(R.id.licence_check_scroll);
        successMessageView = findViewById(R.id.wizard_licence_success_message);
        progressView = findViewById(R.id.login_progress);
    }

    public final DeferredTask successRunnable = new DeferredTask(this, 21);

    /**
     * Fades the form, the success message and the progress spinner in or out.
     */
    public final void updateVisibility(final boolean loading, final boolean success) {
        // For example, the success path calls updateVisibility(false, true): the form fades to
        // alpha 1 but ends GONE, the success message fades in and ends VISIBLE, and the spinner is
        // GONE at once. The failure path (false, false) leaves the form VISIBLE and the message
        // GONE.
        final int scrollVisibility = loading || success ? View.GONE : View.VISIBLE;
        final int progressVisibility = loading ? View.VISIBLE : View.GONE;
           
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        scrollView.animate().setDuration(shortAnimTime).alpha(loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollView.setVisibility(scrollVisibility);
            }
        });
        successMessageView.animate().setDuration(shortAnimTime).alpha(success ? 1 : 0 ).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                successMessageView.setVisibility(success ? View.VISIBLE : View.GONE);
            }
        });

        // Visibility is set before the fade so that, while loading, the spinner is already showing
        // as its alpha rises to 1.
        progressView.setVisibility(progressVisibility);
        progressView.animate().setDuration(shortAnimTime).alpha(loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(progressVisibility);
            }
        });
    }

    /**
     * Represents an asynchronous task used to validate the licence for an email address.
     * 
     * The email address is saved, then the licence is checked remotely and,
     * if that fails, locally.
     */
    public final class ManualLicenceCheckTask extends AsyncTask<Void, Void, Boolean> {
        public String errorMessage;
        public final String email;

        public ManualLicenceCheckTask(String email) {
            this.email = email;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            // This pre-check result is used only in the debug log line below.
            boolean licencedBeforeCheck = InstallationState.checkLicence(getApplicationContext(), false);
            boolean licenced = false;

            Logger.tag("LicenceCheckActivity").debug("Starting manual licence check with email address %s, display is %s", this.email, licencedBeforeCheck ? "licenced" : "not licenced");

            // Save the email address 
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("emailAddress", this.email);
            editor.apply();
            // Settings are reloaded after the new address is applied, so they reflect it before
            // either licence check runs.
            AppSettings.load(preferences, getApplicationContext(), true);

            // Try and validate with the CMS
            try {
                licenced = LicenceChecker.checkRemoteLicence(getApplicationContext());
            } catch (Exception checkException) {
                Logger.tag("LicenceCheckActivity").error("Remote Licence failed, e = %s", checkException.getMessage());
            }

            // If that didn't work, then still try the local server as well
            if(licenced == false) {
                try {
                    licenced = LicenceChecker.checkLocalLicence(getApplicationContext());
                } catch (Exception checkException) {
                    Logger.tag("LicenceCheckActivity").error("Local Licence failed, e = %s", checkException.getMessage());
                }
            }

            // The outcome is persisted whether the check passed or failed.
            InstallationState.saveLicensed(getApplicationContext(), licenced, true);
            if(licenced == false) {
                // The error text is chosen by the licence type as it stands after saveLicensed,
                // using trial wording only for the trial type.
                if(InstallationState.licenceType.equals("trial")) {
                    errorMessage = LicenceCheckActivity.this.getString(R.string.licence_dialog_failed_trial);
                } else {
                    errorMessage = LicenceCheckActivity.this.getString(R.string.licence_dialog_failed_post_trial);
                }
            }
            return licenced;
        }

        @Override
        public final void onPostExecute(final Boolean result) {
            licenceTask = null;

            // The form reappears only on failure; on success it stays hidden behind the success
            // message.
            updateVisibility(false, result);
           
            // The 1.5 second delay leaves the success message on screen before successRunnable
            // runs.
            if(result) {
                // Queue task which finishes this activity
                new Handler().postDelayed(successRunnable, 1500); 
            } else {
                // Show some error
                emailField.setError(errorMessage);
                emailField.requestFocus();
            }
        }

        @Override
        public final void onCancelled() {
            // A cancelled task never reaches onPostExecute, so this clears the field reference and
            // restores the form without showing the success message.
            licenceTask = null;
            updateVisibility(false, false);
        }
    }
}
