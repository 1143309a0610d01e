/*
 * Drives the CMS connect screen under Robolectric against a local sample CMS. Each test fills the
 * fields and clicks connect through submit, which pumps the main looper until the activity's
 * connectTask is cleared. The test then checks either the saved preferences and the CMS request
 * log, or the error put on the address field. tearDown stops the sample's server and resets shared
 * test state so one test cannot affect the next.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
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

import cms.SampleDisplay;
import logging.TestState;
import xmds.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class CmsConnectActivityTest {
    private SampleDisplay sample;
    private Context context;
    private CmsConnectActivity screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        // A static setting read when the display registers; the first test expects "display-1" in
        // the request log.
        AppSettings.hardwareKey = "display-1";
        screen = Robolectric.buildActivity(CmsConnectActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        sample.cms.stop();
        TestState.reset();
    }

    /**
     * The display name is always "Lobby", which the registration test expects to see in the CMS
     * log line.
     */
    private void submit(String url, String key) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.wizard_cms_url)).setText(url);
        ((EditText) screen.findViewById(R.id.wizard_server_key)).setText(key);
        ((EditText) screen.findViewById(R.id.wizard_cms_displayName)).setText("Lobby");
        screen.findViewById(R.id.wizard_cms_connect_button).performClick();
        // Polls at most 200 times, 25 ms apart, which is about 5 seconds of real time, while the
        // connect work runs in the background. Idling the main looper on each pass runs whatever
        // the task posts back to the UI. If the task never finishes, the loop just ends and the
        // assertions fail.
        for (int i = 0; i < 200 && screen.connectTask != null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Half a second more of looper time lets delayed UI updates, such as the success message,
        // take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void connectingRegistersTheDisplayAndSavesTheSettings() throws Exception {
        submit(sample.cms.address(), SampleDisplay.SERVER_KEY);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(sample.cms.address(), settings.getString("serverAddress", null));
        assertEquals(SampleDisplay.SERVER_KEY, settings.getString("serverKey", null));
        assertTrue(sample.received("requests.log").contains("registration: display display-1 named Lobby"));
        assertTrue(((TextView) screen.findViewById(R.id.wizard_cms_success_message)).getText().toString().contains(context.getString(R.string.status_registered)));
    }

    @Test
    public void aWrongServerKeyShowsTheCmsRefusal() throws Exception {
        submit(sample.cms.address(), "wrong-key");

        EditText url = screen.findViewById(R.id.wizard_cms_url);
        // The CMS's refusal text appears as the error on the address field, not on the key field.
        assertTrue(String.valueOf(url.getError()).contains("Server key is not valid"));
    }

    @Test
    public void anEmptyAddressShowsTheRequiredFieldError() throws Exception {
        submit("", SampleDisplay.SERVER_KEY);

        EditText url = screen.findViewById(R.id.wizard_cms_url);
        // String.valueOf turns a missing error into "null", so the assertion fails instead of
        // throwing.
        assertEquals(context.getString(R.string.wizard_error_field_required), String.valueOf(url.getError()));
    }
}
