/*
 * Checks two ways that AppSettings takes its values: from a display settings XML passed to
 * ScheduleFetcher.applyConfig, and from a change to the default preferences while the settings
 * screen exists. tearDown resets the shared static state.
 */
package xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import logging.TestState;
import uk.org.galrivio.player.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @After
    public void tearDown() {
        TestState.reset();
    }

    @Test
    public void settingsSentByTheCmsLoadFromTheirPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://127.0.0.1:9000").putString("serverKey", "secret").commit();
        // A checkbox setting of 1 reads as true and text settings stay text. Each command under
        // commands is looked up by its element name, here reboot, and resolves to its
        // commandString.
        String config = "<display code=\"READY\"><collectInterval>60</collectInterval>"
                + "<wifiRecoveryEnabled type=\"checkbox\">1</wifiRecoveryEnabled>"
                + "<downloadWindowStart>01:30</downloadWindowStart>"
                + "<commands><reboot><commandString>reboot now</commandString><validationString/></reboot></commands></display>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(config)));

        ScheduleFetcher.applyConfig(context, doc);

        assertEquals("http://127.0.0.1:9000/xmds.php", AppSettings.xmdsUrl);
        assertEquals(60, AppSettings.collectInterval);
        assertTrue(AppSettings.wifiRecoveryEnabled);
        assertEquals("01:30", AppSettings.downloadWindowStart);
        assertEquals("reboot now", AppSettings.resolveCommand("reboot"));
    }

    @Test
    public void changingTheLibraryFolderOnTheSettingsScreenReloadsAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The screen is only built, and the assertions follow the commit with no looper idling, so
        // the change has to reach AppSettings during the commit itself.
        Robolectric.buildActivity(SettingsActivity.class).setup();

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("externalStorageLocation", "/sdcard/library").commit();

        assertTrue(AppSettings.externalStorage);
        assertEquals("/sdcard/library", AppSettings.externalStoragePath);
    }
}
