/*
 * Covers the licence side of the player: the trial state of a fresh install, a licence check that
 * the licence server refuses, a collection run past the trial, and the code screen that pairs the
 * display with a CMS. setUp starts the sample CMS and a LicenceStandIn, stores the latter's
 * address as the "licenceServer" preference, and then connects the sample to the context. tearDown
 * stops both servers and resets shared state. waitFor is the common way to let background work
 * finish while the main looper advances.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.signage.player.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.diagnostics.FileCache;
import cms.SampleDisplay;
import logging.TestState;
import services.LicenceStandIn;
import services.PairingStandIn;
import uk.org.galrivio.xmds.XmdsService;
import xmds.AppSettings;
import xmds.InstallationState;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private SampleDisplay sample;
    private LicenceStandIn licence;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        licence = new LicenceStandIn(0);
        // commit() writes synchronously, so the address is already stored when sample.connect
        // runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("licenceServer", licence.address()).commit();
        sample.connect(context);
    }

    @After
    public void tearDown() {
        sample.cms.stop();
        licence.stop();
        TestState.reset();
    }

    /**
     * Checks the condition up to 200 times. Each pass sleeps 25 ms of real time and advances the
     * main looper by 100 ms, so the wait is at most about 5 seconds of real time and 20 seconds of
     * looper time. On timeout it returns quietly and leaves the assertions to fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aFreshInstallIsOnTrialWithFourteenDaysLeft() {
        // With the install date left as connect set it, the state is a trial that counts as
        // licensed, with the full 14 days left.
        assertTrue(InstallationState.isLicensed(context));
        assertEquals("trial", InstallationState.licenceType);
        assertEquals(14, InstallationState.getTrialDaysLeft(context));
    }

    @Test
    public void aCheckThatTheLicenceServerRefusesLeavesTheDisplayUnlicensed() throws Exception {
        LicenceCheckActivity screen = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.wizard_licence_code)).setText("owner@example.org");
        // The licence field takes an e-mail address, and the licence server refuses this one.
        screen.findViewById(R.id.wizard_licence_button).performClick();
        // licenceTask is cleared once the check has finished, so this waits until its outcome has
        // reached the screen.
        waitFor(() -> screen.licenceTask == null);

        assertFalse(InstallationState.checkLicence(context, false));
        assertEquals(context.getString(R.string.licence_dialog_failed_trial), String.valueOf(screen.emailField.getError()));
        assertTrue(sample.received("requests.log").contains("licence: refused"));
    }

    @Test
    public void pastTheTrialTheCollectionSkipsTheScheduleAndRequiredFiles() {
        // 20 days is 1,728,000,000 ms, which is six days past a 14-day trial.
        long twentyDaysAgo = System.currentTimeMillis() - 20L * 24 * 3600 * 1000;
        // The install date lives in its own private preferences file, not in the default
        // preferences used elsewhere.
        context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit().putLong("INSTALL_DATE", twentyDaysAgo).commit();

        // Calling onHandleIntent directly runs one whole collection on the test thread, so its
        // effects can be checked right after.
        Robolectric.buildService(XmdsService.class).create().get().onHandleIntent(new Intent());

        assertEquals(context.getString(R.string.cms_status_not_licenced), InstallationState.scheduleStatus);
        assertFalse(FileCache.getFile(context, "schedule.xml").exists());
    }

    @Test
    public void theCodeScreenShowsTheIssuedCodeAndSavesTheCmsOnceTheCodeIsClaimed() throws Exception {
        PairingStandIn pairing = new PairingStandIn(0);
        try {
            // Set before the screen is built, because the next wait expects the screen to obtain a
            // code on its own after setup.
            AppSettings.pairingServer = pairing.address();
            CmsConnectCodeActivity screen = Robolectric.buildActivity(CmsConnectCodeActivity.class).setup().get();
            // Both the stored code and the text shown on screen must be present before the test
            // reads the code.
            waitFor(() -> screen.userCode != null && screen.codeView.getText().length() > 0);
            String code = ((TextView) screen.findViewById(R.id.wizard_cms_code_code)).getText().toString();
            assertEquals(screen.userCode, code);

            // Claims the code from the CMS side with a POST that has an empty body and carries the
            // code, the CMS address and the key in the query; close() releases the response.
            new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                    .url(pairing.address() + "/claim?user_code=" + code + "&cmsAddress=http://127.0.0.1:9000&cmsKey=paired-key")
                    .post(okhttp3.RequestBody.create(null, new byte[0])).build()).execute().close();
            // The screen asks again every 10 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // A later poll picks up the claim and saves the key; waitFor gives that poll time to
            // finish.
            waitFor(() -> "paired-key".equals(AppSettings.serverKey));

            assertEquals("http://127.0.0.1:9000", PreferenceManager.getDefaultSharedPreferences(context).getString("serverAddress", null));
            assertEquals("paired-key", AppSettings.serverKey);
        } finally {
            // The pairing server belongs to this test alone, so it is stopped here rather than in
            // tearDown.
            pairing.stop();
        }
    }
}
