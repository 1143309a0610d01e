/*
 * Runs one licence check for each intent it receives, on the IntentService worker thread. It
 * revokes any stored licence when the email is empty or the licence mode equals 3, and returns
 * early while an existing licence is inside its 15-day window and the startup check has already
 * run. Otherwise it tries a remote check and falls back to a local one. The outcome is saved to
 * InstallationState and sets the creative-validator state. A status update describing the result
 * is then sent.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import xmds.AppSettings;
import xmds.InstallationState;
import xmds.StatusUpdateTask;
import xmds.ErrorReporter;
import xmds.LicenceChecker;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.LicenceRefreshEvent;
import logging.Logger;
import util.CreativeValidator;

public class LicenceService extends IntentService {
    public LicenceService() {
        super("LicenceService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppSettings.load(prefs, getApplicationContext(), false);

        // Captured before any remote work; it decides both whether to revoke and whether the early
        // return may apply.
        boolean existingHasLicence = InstallationState.checkLicence(getApplicationContext(), false);
        if (Strings.isNullOrEmpty(AppSettings.email)
                || InstallationState.getLicenceMode(getApplicationContext()) == 3) {
            Logger.tag("XFA:LicenceService").debug("Email address is empty, or we've been asked not to request");

            if (existingHasLicence) {
                Logger.tag("XFA:LicenceService").debug("Revoke existing licence without checking");
                // Revocation happens without any network call.
                InstallationState.saveLicensed(getApplicationContext(), false, false);
            }
            return;
        }

        // Already licensed inside the lease window: skip when the last check is under 15 days old
        // and the startup check has been done.
        if (existingHasLicence && !InstallationState.isLicenceCheckOverdue(getApplicationContext())) {
            Context applicationContext = getApplicationContext();
            boolean checkDue;
            synchronized (InstallationState.class) {
                Date now = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(InstallationState.getLastLicenseCheck(applicationContext));
                calendar.add(Calendar.DATE, 15);
                // Example: with a last check on day 1, the calendar reads day 16, so a check is
                // due from day 16 onward and not before.
                checkDue = !calendar.getTime().after(now);
            }
            if (!checkDue) {
                Boolean checkedStartup;
                synchronized (InstallationState.class) {
                    checkedStartup = InstallationState.checkedStartup;
                }
                // checkedStartup is set only after a full run. Until then, every intent falls
                // through to a real check even inside the window.
                if (checkedStartup) {
                    return;
                }
            }
        }

        // Re-read from stored state; this is the value kept when the remote check throws while
        // still inside the lease window.
        boolean hasLicence = InstallationState.checkLicence(getApplicationContext(), false);
        Logger.tag("XFA:LicenceService").debug("Calling licence service with licence code %s, currently %s",
                AppSettings.email, hasLicence ? "licenced" : "not licenced");

        try {
            hasLicence = LicenceChecker.checkRemoteLicence(getApplicationContext());
        } catch (Exception e1) {
            Logger.tag("XFA:LicenceService").debug("Remote Licence failed, e = %s", e1.getMessage());

            // Outside the lease window, a failed remote check counts as no licence.
            if (InstallationState.isLicenceCheckOverdue(getApplicationContext())) {
                Logger.tag("XFA:LicenceService").debug("We are outside the lease window so setting has licence to false");
                hasLicence = false;
            }
        }
        Logger.tag("XFA:LicenceService").debug("%s after remote check", hasLicence ? "licenced" : "not licenced");

        // The local check runs only when the remote path produced no licence.
        if (!hasLicence) {
            Logger.tag("XFA:LicenceService").debug("Trying a local check");

            try {
                hasLicence = LicenceChecker.checkLocalLicence(getApplicationContext());
            } catch (Exception e1) {
                Logger.tag("XFA:LicenceService").debug("Local Licence failed, e = %s", e1.getMessage());
            }
            Logger.tag("XFA:LicenceService").debug("%s after local check", hasLicence ? "licenced" : "not licenced");
        }
        // Lets later intents within the 15-day window return early.
        InstallationState.checkedStartup = true;

        Context applicationContext = getApplicationContext();
        synchronized (InstallationState.class) {
            InstallationState.saveLicensed(applicationContext, hasLicence, true);
        }
        // Decided from the freshly saved state rather than the local hasLicence variable.
        if (InstallationState.checkLicence(getApplicationContext(), false))
            CreativeValidator.getInstance().faults.remove("1000");
        else
            CreativeValidator.add(new LicenceRefreshEvent());

        try {
            JSONObject info = new JSONObject();
            if (hasLicence)
                info.put("licenceResult", "Licensed fully");
            else {
                // The trial branch is reached only when no licence was found, and it adds the
                // remaining trial days.
                if (InstallationState.licenceType.equals("trial")) {
                    info.put("licenceResult", "Trial");
                    info.put("trialDaysRemaining", InstallationState.getTrialDaysLeft(getApplicationContext()));
                } else
                    info.put("licenceResult", "Not licenced");
            }
            ErrorReporter.sendStatusUpdate(new StatusUpdateTask(getApplicationContext(), info));
        } catch (JSONException e) {
            Logger.tag("XFA:LicenceService").error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }
    }
}
