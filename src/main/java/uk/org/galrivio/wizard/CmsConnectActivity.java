package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import com.google.common.base.Strings;
import com.signage.player.R;

import app.diagnostics.StatusInfo;
import app.webservice.SoapClientBase;

import wizardactions.ButtonClickListener;
import wizardactions.DelayedAction;
import wizardactions.EditorActionListener;
import wizardactions.ShowKeyListener;

import tasks.LaunchPlayerRunnable;

import uk.org.galrivio.player.Xibo;

import logging.Logger;

import xmds.AppSettings;
import xmds.InstallationState;
import xmds.ScheduleFetcher;

public class CmsConnectActivity extends Activity {

	/** Connect Task */
	public ConnectTask connectTask = null;

	/** Error text */
	public TextView errorText;

	/** URL field */
	public EditText urlField;

    /** Server key field */
    public EditText serverKeyField;

	/** Display Name field */
	public EditText displayNameField;

	public static final int INITIAL_STATE = 0;

	/** Successful connection state */
    public View successView;

	/** Connecting state */
    public View progressView;

	/** Form view */
    public View formView;


	/**
	 * The integer argument picks which action the shared DelayedAction class carries out; 0 and 1
	 * are used here.
	 */
	public final DelayedAction clickListener = new DelayedAction(this, 0);

	/** Runnable to launch the player */
	public final LaunchPlayerRunnable launchPlayerRunnable = new LaunchPlayerRunnable(this);

	/** Runnable to launch the setup activity */
	public final DelayedAction launchSetupRunnable = new DelayedAction(this, 1);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Call the super
		super.onCreate(savedInstanceState);

		// Set the content to be this
		setContentView(R.layout.activity_cms_connect);

		// Set xibo to active
		Xibo.setActive(true);

		// Find the error text view
		errorText = (TextView) findViewById(R.id.wizard_cms_connect_error);

		// Find the URL field
		urlField = (EditText) findViewById(R.id.wizard_cms_url);

        // Find the server key field
        serverKeyField = (EditText) findViewById(R.id.wizard_server_key);

		// Find the Display Name field
		displayNameField = (EditText) findViewById(R.id.wizard_cms_displayName);

        // Attach a key listener to the key field
        serverKeyField.setOnEditorActionListener(new EditorActionListener(this));
		
		// Attach a checkbox listener
		((CheckBox) findViewById(R.id.showKeyCheckBox)).setOnCheckedChangeListener(new ShowKeyListener(this));
		
		// Attach a listener for the connect button
		((Button) findViewById(R.id.wizard_cms_connect_button)).setOnClickListener(new ButtonClickListener(this, 0));

		// Attach a click listener for the skip button
		((Button) findViewById(R.id.wizard_cms_skip_button))
				.setOnClickListener(new SkipClickListener(this));

		// Use code click listener
		((Button) findViewById(R.id.cms_connect_use_code)).setOnClickListener(new ButtonClickListener(this, 1));

		// Find the config form, success view and progress view
		formView = findViewById(R.id.cms_connect_form);
		successView = findViewById(R.id.wizard_cms_success_message);
		progressView = findViewById(R.id.login_progress);

        // From API Level 23, request the storage and location permissions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // If we've already been granted the permission then do not show the request
            if (this.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
                    this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
                    this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

                Logger.tag("CmsConnectActivity").info("All protected permissions are granted.");
            } else {
                // Request code 1 identifies this request in the permission result callback.
                this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"}, 1);
            }
        }
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Bind the form
		urlField.setText(AppSettings.serverAddress);
        serverKeyField.setText(AppSettings.serverKey);
		displayNameField.setText(AppSettings.displayName);

		// Set the cursors to the end of the fields
		Editable text = urlField.getText();
		// Places the cursor at the end of the prefilled text so the user can append to it.
		Selection.setSelection(text, text.length());

		text = serverKeyField.getText();
		Selection.setSelection(text, text.length());

		text = displayNameField.getText();
		Selection.setSelection(text, text.length());
	}

	@Override
	public final void onStop() {
		try {
			// Cancelling makes onCancelled run instead of onPostExecute, which clears connectTask
			// and brings the form back.
			if (connectTask != null)
				connectTask.cancel(true);
		}
		catch (Exception ignored) {
		}

		super.onStop();
	}

	/**
	 * Attempts to connect to the CMS with the given url / CMS combination entered
	 */
	public final void attemptConnect() {
		// Have we already started?
		if (connectTask != null)
			return;

		// Reset Errors
		urlField.setError(null);
        serverKeyField.setError(null);
		displayNameField.setError(null);
		errorText.setText("");

		// Store values at the time of the login attempt.
		String url = urlField.getText().toString();
        String serverKey = serverKeyField.getText().toString();
		String displayName = displayNameField.getText().toString();

		boolean cancel = false;
		View focusView = null;

        // Check that the Server Key has been filled in
        if (Strings.isNullOrEmpty(serverKey)) {
            serverKeyField.setError(getString(R.string.wizard_error_field_required));
            focusView = serverKeyField;
            cancel = true;
        }

		// Check that the URL has been filled in
		if (Strings.isNullOrEmpty(url)) {
			urlField.setError(getString(R.string.wizard_error_field_required));
			focusView = urlField;
			cancel = true;
		}

		// Check that the Display Name has been filled in
		if (Strings.isNullOrEmpty(displayName)) {
			displayNameField.setError(getString(R.string.wizard_error_field_required));
			focusView = displayNameField;
			cancel = true;
		}

		// When cancel is true focusView is never null, since each branch that sets cancel also
		// sets focusView.
		if (cancel) {
			// There was an error; don't attempt connection and focus the last
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the connection attempt.
			showState(true, false);
			connectTask = new ConnectTask(url, serverKey, displayName);
			connectTask.execute((Void) null);
		}
	}

    /**
     * Shows the connect, success and progress states as necessary
     *
     * @param connecting is the app connecting?
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public final void showState(final boolean connecting, final boolean success) {
        // A couple of variables to be able to use later in anonymous classes
        final boolean state = success;
        // The form is hidden while connecting and after success, and shown only when idle after a
        // failure.
        final int formState = (connecting || success) ? View.GONE : View.VISIBLE;

        final int visibility = connecting ? View.VISIBLE : View.GONE;

        int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        formView.animate().setDuration(mShortAnimTime).alpha(connecting ? 0 : 1).setListener(new AnimatorListenerAdapter() {
        	@Override
        	public void onAnimationEnd(Animator animation) {
        		formView.setVisibility(formState);
        	}
        });

        successView.animate().setDuration(mShortAnimTime).alpha(success ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        successView.setVisibility(state ? View.VISIBLE : View.GONE);
                    }
                });

        // Made visible before the fade so the fade-in can be seen; onAnimationEnd sets the final
        // visibility.
        progressView.setVisibility(visibility);
        progressView.animate().setDuration(mShortAnimTime).alpha(connecting ? 1 : 0).setListener(new AnimatorListenerAdapter() {
        	@Override
        	public void onAnimationEnd(Animator animation) {
        		progressView.setVisibility(visibility);
        	}
        });
    }

	/**
	 * An background thread which attempts to connect to the CMS
	 */
	public final class ConnectTask extends AsyncTask<Void, Void, Boolean> {

		/** Holds the given URL */
		public final String serverAddress;

        /** Holds the given key */
        public final String serverKey;

		/** Holds the given Display Name */
		public final String displayName;

		/** Response message from server (for error) */
		public String errorMessage;

		/** Response message (success) */
		public String statusMessage;

		public ConnectTask(String url, String key, String displayName) {
			this.serverAddress = url;
            this.serverKey = key;
			this.displayName = displayName;
		}

		@Override
		public final Boolean doInBackground(Void... params) {

            // Remember whether the status was already audit, then set it to audit
            boolean forceAudit = false;

            // Remembers whether audit was already on, so the setting can be put back after the
            // check.
            if (AppSettings.logLevel.equals("audit")) {
                forceAudit = true;
            }

            // Audit is forced on during the connection check so that it is logged in detail.
            AppSettings.logLevel = "audit";

            // Check to see if the URL is valid
            int result = SoapClientBase.fetchXmdsInt(getApplicationContext(), serverAddress + "/xmds.php?what", false);

            // A result of 0 from checkUrl marks the address as unusable and turns Xibo off.
            Xibo.enabled = result != 0;

			if (!Xibo.isEnabled()) {
				statusMessage = getString(R.string.wizard_error_incorrect_url);
				errorMessage = StatusInfo.getLogs(getApplicationContext(), 3);
				AppSettings.logLevel = forceAudit ? "audit" : "error";
				return false;
			}
            else {
				// We've attached successfully - write these details to settings
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putString("serverAddress", serverAddress);
                editor.putString("serverKey", serverKey);
		        editor.putString("displayName", displayName);
		        // apply writes to disk in the background, and the values are already in prefs for
		        // loadPreferences below.
		        editor.apply();

		        // Load these preferences
		        AppSettings.load(prefs, getApplicationContext(), true);
		        
		        // Get a schedule and return whatever the result is.
		    	new ScheduleFetcher(getApplicationContext()).checkRegistration();
		    	
		    	statusMessage = InstallationState.registerStatus;
		    	
                // Only the audit setting is put back; any other earlier status becomes "error".
                AppSettings.logLevel = forceAudit ? "audit" : "error";

                // Locked on InstallationState.class so the read sees the latest value written
                // under the same lock.
                synchronized (InstallationState.class) {
                    return InstallationState.started;
                }
			}
		}

		@Override
		public final void onCancelled() {
			connectTask = null;
			showState(false, false);
		}

		@Override
		public final void onPostExecute(final Boolean success) {
			// Cleared first so a new attempt can start whichever branch runs.
			connectTask = null;

			if (success) {
				// Set the status message to the status of the fetching
				((TextView)successView).setText(statusMessage);
				errorText.setVisibility(View.INVISIBLE);
			} else {
				// Set the errorMessage
				errorText.setText(errorMessage);
				errorText.setVisibility(View.VISIBLE);
			}

			showState(false, success);

			if (success) {
				// Set up a handler to move on in 1.5 seconds
                if (AppSettings.launchPlayer) {
                    // 1500 ms gives the user time to read the success message before the next
                    // screen opens.
                    new Handler().postDelayed(launchPlayerRunnable, 1500);
                }
                else {
                    new Handler().postDelayed(launchSetupRunnable, 1500);
                }
			} else {
				// On failure statusMessage holds the incorrect-URL text from doInBackground or the
				// fetch status, and it is shown on the URL field.
				urlField.setError(statusMessage);
				urlField.requestFocus();
			}
		}
	}
}
