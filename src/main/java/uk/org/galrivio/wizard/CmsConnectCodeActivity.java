/*
 * Pairs the device with a CMS account using a short code shown on screen. On each start a
 * background task posts the hardware key, platform and version code to the pairing server's
 * generateCode endpoint and stores the returned user and device codes in the activity's fields. If
 * that succeeds, the user code is displayed and a handler-driven poll starts, launching a details
 * task every ten seconds that asks getDetails whether the codes have been linked. Once a reply
 * carries a CMS address, the address and key are saved to default preferences, settings are
 * reloaded and the launch runnable is queued. Stopping the activity clears both codes, cancels
 * both tasks and removes pending polls.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;


import com.signage.player.R;

import tasks.DeferredTask;

import listeners.AnimationEndListener;
import listeners.CheckedChangeListener;

import tasks.LaunchPlayerRunnable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import uk.org.galrivio.player.Xibo;

import xmds.AppSettings;
import xmds.InstallationState;

/**
 * Register using a connect code.
 */
public class CmsConnectCodeActivity extends Activity {
    // Keep track of the generate code task to ensure we can cancel it if requested.
    public GenerateCodeTask generateTask = null;
    /**
     * The poll replaces this only when it is null, cancelled or finished, so a slow details
     * request is not overlapped by a second one from a later poll; onStop cancels it.
     */
    public FetchDetailsTask fetchTask = null;

    // UI references.
    public View progressView;
    public TextView titleView;
    public TextView codeView;

    /**
     * Written on the background thread by GenerateCodeTask, shown in codeView, and sent with
     * deviceCode as the getDetails query; both are nulled in onStop and after a successful link,
     * so each start pairs with fresh codes.
     */
    public String userCode;
    public String deviceCode;
   
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cms_connect_code);

        // Set up the login form.
        progressView = findViewById(R.id.login_progress);
        titleView = findViewById(R.id.wizard_cms_code_title);
        codeView = findViewById(R.id.wizard_cms_code_code);

        CheckBox showKeyCheckBox = findViewById(R.id.showKeyCheckBox);
        showKeyCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this));      
        Button linkManual = findViewById(R.id.cms_connect_code_use_manual);
        linkManual.setOnClickListener(new WizardClickListener(this, 3));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A new task is built on every start because an AsyncTask can execute only once, and
        // onStop has cancelled the previous one.
        generateTask = new GenerateCodeTask(getApplicationContext());
        generateTask.execute((Void)null);
    }
    
    @Override
     public final void onStop() {

        deviceCode = null;
        userCode = null;
        // Each cancellation sits in its own try so that a failure in one does not skip the later
        // steps.
        try {
            if(generateTask != null) {
                generateTask.cancel(true);
            }
        } catch(Exception e) {

        }

        try {
            if(fetchTask != null) {
                fetchTask.cancel(true);
            }
        } catch(Exception e) {

        }

        // Removing pollRunnable stops the self-rescheduling poll; without this the handler would
        // keep starting details tasks after the activity has stopped.
        try {
            if(handler != null) {
                handler.removeCallbacks(pollRunnable);
            }
        } catch(Exception e) {

        }
         super.onStop();
     }

    public final DeferredTask destroyTask = new DeferredTask(this, 20);

    public final LaunchPlayerRunnable successRunnable = new LaunchPlayerRunnable(this);

    /**
     * Handles getting a code from the remote server that can be used to associate this player with a user account.
     */
    public final class GenerateCodeTask extends AsyncTask<Void, Void, Boolean> {
        public final Context context;
        
        public GenerateCodeTask(Context context) {
            this.context = context;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            Boolean result = false;
            
            OkHttpClient.Builder clientBuilder = InstallationState.createHttpClientBuilder();
            // The client does not retry failed connections, so a network failure surfaces at once
            // as an exception and the result stays false.
            OkHttpClient client = clientBuilder.retryOnConnectionFailure(false).build();
            
            try {
                // Build the form body
                FormBody formBody = new FormBody.Builder()
                    .add("hardwareId", AppSettings.hardwareKey)
                    .add("type", "android")
                    .add("version", InstallationState.getVersionCode(context.getApplicationContext()) + "")
                    .build();
                
                Request request = new Request.Builder()
                    .url(AppSettings.pairingServer + "/generateCode")
                    .post(formBody)
                    .build();

                // execute
                Response response = client.newCall(request).execute();

                // The result stays false when there is no body, the JSON cannot be parsed, a field
                // is missing or the call throws, because the empty catch leaves it unchanged.
                if(response.body() != null) {	
                    String body = response.body().string();
                    JSONObject object = new JSONObject(body);

                    // Check for API failure
                    if(object.has("message")) {
                        // A reply with a message key counts as an API error whatever else it
                        // holds, so no codes are stored.
                        result = false;
                    }
                    else {
                        // Save the codes
                        userCode = object.getString("user_code");
                        deviceCode = object.getString("device_code");

                        result = true;
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        public final void onPostExecute(final Boolean success) {
            // Hide the progress dialog
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // The spinner is set GONE immediately, so the alpha fade that follows runs on a view
            // that is already hidden.
            progressView.setVisibility(View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(0).setListener(new AnimationEndListener(CmsConnectCodeActivity.this));
            
            // Success starts the poll rather than a details task directly, so every details
            // request goes through pollRunnable's running-task check.
            if(success) {
                titleView.setText(getString(R.string.wizard_code_main_heading));
                codeView.setText(userCode);

                // trigger the fetch details task in 100 milliseconds
                handler.postDelayed(pollRunnable, 10 * 10);
            }
            else {
                // No poll is scheduled on failure; new codes are requested only on the next
                // onStart.
                titleView.setText(getString(R.string.wizard_code_failure));
            }
        }
    }
    
    /**
     * Handles polling the getDetails API to see if this player and user have been linked.
     * If so, saves the CMS address and key and reloads the settings.
     */
    public final class FetchDetailsTask extends AsyncTask<Void, Void, Boolean> {
        public final Context context;
        
        public FetchDetailsTask(Context context) {
            this.context = context;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            Boolean result = false;
            OkHttpClient.Builder clientBuilder = InstallationState.createHttpClientBuilder();
            OkHttpClient client = clientBuilder.retryOnConnectionFailure(false).build();

            try {
                // Generate a get request to see if the codes match up 
                Request request = new Request.Builder()
                    .url(AppSettings.pairingServer + "/getDetails" + "?user_code=" + userCode + "&device_code=" + deviceCode)
                    .get()
                    .build();

                // execute
                Response response = client.newCall(request).execute();

                if(response.body() != null) {    
                    String body = response.body().string();
                    JSONObject object = new JSONObject(body);

                    // Until the pairing server links the codes, the reply lacks cmsAddress and the
                    // result stays false for the next poll to retry; a missing cmsKey throws and
                    // is also reported as false.
                    if(object.has("cmsAddress")) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("serverAddress", object.getString("cmsAddress"));
                        editor.putString("serverKey", object.getString("cmsKey"));
                        editor.putString("displayName", AppSettings.displayName);
                        editor.apply();

                        // The codes are cleared and settings reloaded from the just-applied
                        // preferences before success is reported, so the queued launch sees the
                        // new CMS address and key.
                        deviceCode = null;
                        userCode = null;
                        AppSettings.load(preferences, context, true);
                        result = true;
                    }
                }
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        @Override
        public final void onPostExecute(final Boolean success) {
            // Nothing happens on false; the pending poll tries again ten seconds later.
            if(success) {
                new Handler().postDelayed(successRunnable, 100);
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so pollRunnable runs on the UI thread.
     */
    public final Handler handler = new Handler();
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // A NullPointerException anywhere in this body is swallowed, and because the
            // reschedule is inside the try, polling then stops until a later successful code
            // generation.
            try {
                Xibo.setActive(true);

                // If we are null, cancelled or finished, create a new task.
                if(fetchTask == null || fetchTask.isCancelled() || fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
                    fetchTask = new FetchDetailsTask(getApplicationContext());
                    fetchTask.execute((Void)null);
                }

                // Poll again in 10 seconds
                handler.postDelayed(pollRunnable, 10 * 1000);
            }
            catch (NullPointerException e) {
            }
        }
    };
}
