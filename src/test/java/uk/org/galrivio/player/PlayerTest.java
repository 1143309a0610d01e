/*
 * Robolectric tests of the Player activity's layout playback, schedule fallbacks, touch actions,
 * sync starts, stats, memory trimming and menus, against a sample CMS that each test collects once
 * in setUp. Simulated time moves only when play idles the main looper. Work on other threads, such
 * as image decoding and stat writes, also needs real sleeps, so some tests poll. Tests change the
 * sample's library or schedule files and collect again, or write schedule.xml straight into the
 * player's FileCache, before calling start. They then read the layout state through current and
 * visibleWidgets.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.signage.player.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.diagnostics.FileCache;
import app.diagnostics.Bounds;
import app.diagnostics.Layout;
import app.diagnostics.Region;
import app.stats.DatabaseHelper;
import cms.SampleDisplay;
import logging.TestState;
import util.CreativeValidator;
import xmds.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private SampleDisplay sample;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sample = new SampleDisplay();
        sample.connect(context);
        // Collecting here puts the schedule and library into the player's cache before any test
        // starts the activity.
        sample.collect();
    }

    @After
    public void tearDown() {
        sample.cms.stop();
        TestState.reset();
    }

    /**
     * Only tasks due on the main looper within this simulated window run; threads elsewhere keep
     * real time.
     */
    private static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Player start() {
        // After create, start and resume, three simulated seconds let the first scheduled layout
        // build and show.
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
        play(3);
        return controller.get();
    }

    private static Layout current(Player player) {
        // This reads the layout that the player's layout manager is showing now.
        return player.displayManager.layoutManager.currentLayout;
    }

    /** A finger down on the screen, then two seconds of play. */
    private static void touch(Player player, float x, float y) {
        // Down and event times both come from the simulated uptime clock, with meta state 0. The
        // two seconds of play afterwards let the action's effects run.
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        play(2);
    }

    /** The image views of the current layout that lie on screen. */
    private static int visibleWidgets(Player player) {
        AbsoluteLayout scene = player.findViewById(R.id.main_layout);
        int count = 0;
        for (int i = 0; i < scene.getChildCount(); i++) {
            View child = scene.getChildAt(i);
            // Only children tagged with the current layout's instanceId followed by "_" count, and
            // only if they lie at or right of the left edge and have a width. With instanceId 5,
            // "5_…" views count but views left over from an earlier layout do not.
            if (String.valueOf(child.getTag()).startsWith(current(player).instanceId + "_") && child.getLeft() >= 0 && child.getWidth() > 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void playerShowsTheScheduledLayoutsRegions() {
        Player player = start();

        // Layout 1 is the first scheduled entry, and its two widgets are both on screen.
        assertEquals(1, current(player).layoutId);
        assertEquals(2, visibleWidgets(player));
    }

    @Test
    public void theNextScheduledLayoutReplacesOneWhoseDurationEnded() {
        Player player = start();
        // Twelve more simulated seconds take the player past layout 1's duration to the next
        // entry.
        play(12);

        assertEquals(2, current(player).layoutId);
        assertEquals(2, visibleWidgets(player));
    }

    @Test
    public void aCollectionOfAnUnchangedScheduleKeepsThePreparedNextLayout() throws Exception {
        // Layout 3 is a copy of layout 1, appended as a third schedule entry so that the schedule
        // has something after layout 2.
        Files.copy(new File(sample.content, "library/1.xlf").toPath(), new File(sample.content, "library/3.xlf").toPath());
        File schedule = new File(sample.content, "schedule.xml");
        Files.write(schedule.toPath(), new String(Files.readAllBytes(schedule.toPath())).replace("</schedule>",
                "<layout file=\"3\" scheduleid=\"3\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\"/></schedule>").getBytes());
        sample.collect();
        Player player = start();
        assertEquals(1, current(player).layoutId);

        // The second collection fetches the same schedule; after 3 + 9 = 12 s, layout 2 must still
        // follow, not layout 3.
        sample.collect();
        play(9);

        assertEquals(2, current(player).layoutId);
    }

    @Test
    public void aScheduledLayoutThatFailsToBuildIsDroppedAndTheEntryAfterItPlays() throws Exception {
        // "<layout" cannot be parsed. The entry is inserted before layout 1, so it is first in the
        // schedule and must be skipped for layout 1 to play.
        Files.write(new File(sample.content, "library/3.xlf").toPath(), "<layout".getBytes());
        File schedule = new File(sample.content, "schedule.xml");
        Files.write(schedule.toPath(), new String(Files.readAllBytes(schedule.toPath())).replace("<layout file=\"1\"",
                "<layout file=\"3\" scheduleid=\"3\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\"/><layout file=\"1\"").getBytes());
        sample.collect();

        Player player = start();

        assertEquals(1, current(player).layoutId);
    }

    @Test
    public void aLoopingRegionWhoseFirstWidgetCannotBeMadeLoopsItsOtherWidget() throws Exception {
        // Region 7 loops, its first widget has the type "unknown", and its second is an image.
        // Region 8 holds one 10 s widget, which keeps layout 3 on screen while region 7 loops.
        Files.write(new File(sample.content, "library/3.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\">"
                + "<region id=\"7\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\"><options><loop>1</loop></options>"
                + "<media id=\"70\" type=\"unknown\" render=\"native\" duration=\"4\"><options/><raw/></media>"
                + "<media id=\"71\" type=\"image\" render=\"native\" duration=\"4\"><options><uri>green.png</uri></options><raw/></media>"
                + "</region><region id=\"8\" width=\"10\" height=\"10\" top=\"0\" left=\"0\">"
                + "<media id=\"81\" type=\"image\" render=\"native\" duration=\"10\"><options><uri>red.png</uri></options><raw/></media>"
                + "</region></layout>").getBytes());
        Files.write(new File(sample.content, "schedule.xml").toPath(),
                "<schedule><layout file=\"3\" scheduleid=\"3\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/></schedule>".getBytes());
        sample.collect();
        Player player = start();

        // The region's one widget plays twice while the other region's widget runs on.
        Region region = current(player).regions.get(0);
        // This advances one simulated second at a time, at most 8, until region 7's sequence
        // reaches 1.
        for (int i = 0; i < 8 && region.sequence != 1; i++) {
            play(1);
        }

        assertEquals(1, region.sequence);
        assertEquals("71", region.currentMedia().mediaId);
        // Layout 3 is still current, because region 8's 10 s widget has not ended.
        assertEquals(3, current(player).layoutId);
    }

    @Test
    public void aSyncedLayoutStartFromThePublisherStartsTheLayoutAtItsTickOnThisClock() {
        Player player = start();
        // This display's clock runs 5 s ahead of the publisher's
        Xibo.syncClockOffset = 5000;
        // The tick is in the publisher's clock: local now + 2000 − 5000. Adding the 5000 ms offset
        // puts it at local now + 2000, so layout 2 (schedule id 2) is not up at 1 s and is up at 3
        // s.
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.schedule.XmrSyncEvent("lobby", 2, 2, SystemClock.uptimeMillis() + 2000 - 5000));

        play(1);
        assertEquals(1, current(player).layoutId);
        play(2);
        assertEquals(2, current(player).layoutId);
    }

    @Test
    public void theSplashLayoutShowsWhenNothingIsScheduled() throws Exception {
        // Writing into the cache skips collection; the player reads this empty schedule when it
        // starts.
        Files.write(FileCache.getFile(context, "schedule.xml").toPath(), "<schedule/>".getBytes());

        Player player = start();

        // Layout id 0 is the splash layout, which has one visible widget.
        assertEquals(0, current(player).layoutId);
        assertEquals(1, visibleWidgets(player));
    }

    @Test
    public void theScheduledDefaultLayoutShowsWhenNothingElseIsValid() throws Exception {
        // Layout 1's window ended in 2002, so only the default entry, file 2, is left to show.
        Files.write(FileCache.getFile(context, "schedule.xml").toPath(), ("<schedule><default file=\"2\"/>"
                + "<layout file=\"1\" scheduleid=\"1\" priority=\"0\" fromdt=\"2001-01-01 00:00:00\" todt=\"2002-01-01 00:00:00\"/></schedule>").getBytes());

        Player player = start();

        assertEquals(2, current(player).layoutId);
    }

    @Test
    public void aDefaultLayoutWhoseDependentsAreMissingIsNotBuiltAndTheSplashShows() throws Exception {
        // missing.png is not in the cache, so the default is not built and the player falls back
        // to the splash.
        Files.write(FileCache.getFile(context, "schedule.xml").toPath(), "<schedule><default file=\"1\" dependents=\"missing.png\"/></schedule>".getBytes());

        Player player = start();

        assertEquals(0, current(player).layoutId);
    }

    @Test
    public void aTouchInsideAnActionsBoundsRunsIt() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("immersiveMode", true).commit();
        Player player = start();
        assertEquals(1, current(player).layoutId);

        // (10, 10) lies within layout 1's action bounds; that action's type is "next", which moves
        // on to layout 2.
        touch(player, 10, 10);

        assertEquals(2, current(player).layoutId);
    }

    @Test
    public void aNavLayoutTouchChangesToTheLayoutWithThatCodeFromTheCms() throws Exception {
        File layout = new File(sample.content, "library/1.xlf");
        // The "next" action becomes a navLayout to the code "bands", and the schedule keeps only
        // layout 1. Reaching layout 2 can then come only from resolving that code.
        Files.write(layout.toPath(), new String(Files.readAllBytes(layout.toPath())).replace("actionType=\"next\"", "actionType=\"navLayout\" layoutCode=\"bands\"").getBytes());
        Files.write(new File(sample.content, "schedule.xml").toPath(),
                "<schedule><layout file=\"1\" scheduleid=\"1\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/></schedule>".getBytes());
        sample.collect();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("immersiveMode", true).commit();
        Player player = start();

        touch(player, 10, 10);

        assertEquals(2, current(player).layoutId);
    }

    @Test
    public void aNavWidgetActionStartsTheDrawerWidgetInItsRegionAndTheLayoutGoesOn() throws Exception {
        // Drawer 9 holds image widget 91. Widget 81 in region 8 has a touch action of type
        // navWidget that targets region 8 with widget 91; region 7 plays on untouched.
        Files.write(new File(sample.content, "library/3.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\"><drawer id=\"9\">"
                + "<media id=\"91\" type=\"image\" render=\"native\" duration=\"5\"><options><uri>green.png</uri></options><raw/></media></drawer>"
                + "<region id=\"7\" width=\"960\" height=\"1080\" top=\"0\" left=\"0\">"
                + "<media id=\"71\" type=\"image\" render=\"native\" duration=\"4\"><options><uri>red.png</uri></options><raw/></media></region>"
                + "<region id=\"8\" width=\"960\" height=\"540\" top=\"0\" left=\"960\">"
                + "<media id=\"81\" type=\"image\" render=\"native\" duration=\"8\"><options><uri>blue.png</uri></options><raw/><actions>"
                + "<action id=\"3\" actionType=\"navWidget\" triggerType=\"touch\" source=\"widget\" sourceId=\"81\" target=\"region\" targetId=\"8\" widgetId=\"91\"/>"
                + "</actions></media></region></layout>").getBytes());
        Files.write(new File(sample.content, "schedule.xml").toPath(), ("<schedule>"
                + "<layout file=\"3\" scheduleid=\"3\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/>"
                + "<layout file=\"1\" scheduleid=\"1\" priority=\"0\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/></schedule>").getBytes());
        sample.collect();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("immersiveMode", true).commit();
        Player player = start();
        assertEquals(3, current(player).layoutId);

        // The touch lands one pixel inside the top-left corner of the first action's bounds.
        Bounds widget = current(player).actions.get(0).bounds;
        touch(player, widget.left + 1, widget.top + 1);

        Region region = current(player).regions.get(1);
        // Index 1 is region 8, the second region in the layout file.
        assertEquals("91", region.currentMedia().mediaId);
        // An image that is not cached yet is decoded on its own thread, in real time.
        for (int i = 0; i < 100 && visibleWidgets(player) < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(2, visibleWidgets(player));
        // Fifteen simulated seconds take layout 3 to its end, and the schedule moves on to layout
        // 1.
        play(15);
        assertEquals(1, current(player).layoutId);
    }

    @Test
    public void aLayoutsStartAndEndBecomeAStatRow() throws Exception {
        start();
        // Twelve seconds end layout 1, which should produce its layout stat row.
        play(12);

        // The row is written to the stat table; an active player may send it on to the CMS at once.
        boolean recorded = false;
        for (int i = 0; i < 100 && !recorded; i++) {
            Thread.sleep(50);
            // The row counts as recorded if it is still in the stat table or has already reached
            // the sample CMS in stats.xml; polling covers up to 5 s of real time.
            recorded = DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "stat", "type = 'layout' AND layoutid = 1") > 0
                    || sample.received("stats.xml").contains("layoutid=\"1\"");
        }
        assertTrue(recorded);
    }

    /**
     * This is filled by onStat only while the test is registered on the EventBus; each entry is
     * the path of a widget_end record.
     */
    private final List<String> endedWidgets = new ArrayList<>();

    @Subscribe
    public void onStat(app.schedule.Layout record) {
        if (record.id.equals("widget_end")) {
            endedWidgets.add(record.path);
        }
    }

    @Test
    public void everyRegionOfAnEndingLayoutStopsItsWidget() {
        start();
        // Registering after start leaves out the records posted during startup, so only the end of
        // layout 1 is captured.
        EventBus.getDefault().register(this);
        play(12);
        EventBus.getDefault().unregister(this);

        // The failure message prints every path collected; both "11" and "12" must have ended.
        assertTrue(endedWidgets.toString(), endedWidgets.contains("11") && endedWidgets.contains("12"));
    }

    @Test
    public void aCriticalMemoryTrimRecordsFault1002AndShowsTheSplashLayout() {
        Player player = start();

        // TRIM_MEMORY_COMPLETE is the critical trim level; one second of play lets the splash
        // replace the current layout.
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        play(1);

        assertTrue(CreativeValidator.getInstance().faults.containsKey("1002:onLowMemory"));
        assertEquals(0, current(player).layoutId);
    }

    @Test
    public void keyIOpensTheInfoScreenWithTheCmsAndCurrentLayoutAndClosesItAgain() {
        Player player = start();

        player.onKeyUp(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        play(1);
        String report = player.infoDialog.infoText.getText().toString();
        // The report must name the sample CMS's address and contain ": Normal: 1".
        assertTrue(report, report.contains(sample.cms.address()) && report.contains(": Normal: 1"));

        player.onKeyUp(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        play(1);
        // The dialog's fragment tag is gone once the screen is closed.
        assertNull(player.getFragmentManager().findFragmentByTag("InfoScreenDialog"));
    }

    @Test
    public void theAboutItemShowsTheVersion() {
        Player player = start();

        player.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        play(1);

        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains("1.0"));
    }

    @Test
    public void hideNavHidesTheActionBarAndSystemMenuOpensSystemSettingsBehindThePassword() {
        Player player = start();
        player.onOptionsItemSelected(new RoboMenuItem(R.id.hide_nav));
        assertFalse(player.getActionBar().isShowing());

        player.onOptionsItemSelected(new RoboMenuItem(R.id.system_menu));
        // With no settings password, the system menu item starts the settings activity at once.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(player).getNextStartedActivity().getAction());

        // Once a password is set, the same item shows the password dialog instead of starting
        // settings.
        AppSettings.settingsPassword = "1234";
        player.onOptionsItemSelected(new RoboMenuItem(R.id.system_menu));
        play(1);
        // A wrong password typed in the dialog opens nothing; the right one opens system settings.
        typePassword(player, "wrong");
        // getNextStartedActivity removes what it returns, so null here means the wrong password
        // started nothing.
        assertNull(shadowOf(player).getNextStartedActivity());
        player.onOptionsItemSelected(new RoboMenuItem(R.id.system_menu));
        play(1);
        typePassword(player, "1234");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(player).getNextStartedActivity().getAction());
    }

    private static void typePassword(Player player, String password) {
        // The password dialog is found by its fragment tag; the password is typed into its field
        // and confirmed with the positive button, followed by one second of play.
        AlertDialog dialog = (AlertDialog) ((PasswordDialog) player.getFragmentManager().findFragmentByTag("SettingsPasswordDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.settings_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        play(1);
    }
}
