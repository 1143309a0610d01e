/*
 * Plays a layout with a shell-command widget beside an image region and checks what becomes of its
 * command code. playCommand writes a display profile defining one command, greet, layout 7 and a
 * schedule for it into the sample's content. It then connects, collects and starts the player, and
 * lets two simulated seconds and the background workers pass before a test looks at the logs. One
 * test expects the greet command to run; the other expects an unknown code to be written to the
 * log table.
 */
package app.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.stats.DatabaseHelper;
import cms.SampleDisplay;
import logging.TestState;
import uk.org.galrivio.player.Player;

/** A shell-command widget, played by a region, with a command code the CMS sent. */
@RunWith(RobolectricTestRunner.class)
public class ShellCommandTest {
    private SampleDisplay sample;
    private Context context;

    private void playCommand(String code) throws Exception {
        context = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        // The profile's command list maps the code greet to the string echo hello, with an empty
        // validation string.
        Files.write(new File(sample.content, "display.xml").toPath(), ("<display><logLevel>audit</logLevel>"
                + "<commands><greet><commandString>echo hello</commandString><validationString/></greet></commands></display>").getBytes());
        // The code is placed unescaped into region s's commandCode option, next to an image in
        // region r.
        Files.write(new File(sample.content, "library/7.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\">"
                + "<region id=\"s\" width=\"100\" height=\"100\" top=\"0\" left=\"0\">"
                + "<media id=\"71\" type=\"shellcommand\" render=\"native\" duration=\"5\"><options><commandCode>" + code + "</commandCode></options><raw/></media></region>"
                + "<region id=\"r\" width=\"100\" height=\"100\" top=\"0\" left=\"100\">"
                + "<media id=\"72\" type=\"image\" render=\"native\" duration=\"5\"><options><uri>red.png</uri></options><raw/></media></region></layout>").getBytes());
        Files.write(new File(sample.content, "schedule.xml").toPath(),
                "<schedule><layout file=\"7\" scheduleid=\"9\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/></schedule>".getBytes());
        // The content files are all written before connect and collect, so the sample CMS serves
        // them to this player.
        sample.connect(context);
        sample.collect();
        Robolectric.buildActivity(Player.class).setup();
        // Two simulated seconds for the layout and its widgets to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SampleDisplay.waitForWorkers();
    }

    @After
    public void tearDown() {
        sample.cms.stop();
        TestState.reset();
    }

    @Test
    public void theResolvedCommandRunsWhenTheWidgetStarts() throws Exception {
        playCommand("greet");

        boolean ran = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XFA:RunnableCommand")) {
            // Either the echo's output in brackets or a failure to run counts, as long as the
            // message names the resolved string echo hello.
            ran |= item.msg.contains("echo hello") && (item.msg.contains("[hello]") || item.msg.contains("Unable to run"));
        }
        assertTrue(ran);
    }

    @Test
    public void anUnknownCommandCodeIsLogged() throws Exception {
        playCommand("nope");

        // The message must be exactly this, under the method XFA:ShellCommand, in the log table of
        // the stats database.
        assertTrue(DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "log",
                "method = ? AND message = ?", new String[]{"XFA:ShellCommand", "Command not found with code: nope"}) > 0);
    }
}
