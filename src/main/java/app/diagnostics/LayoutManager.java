/*
 * Drives which layout is on screen by keeping the active layout and a prepared one, walking the
 * schedule list to prepare the next, and swapping them in. setNextLayout builds and checks the
 * entry after sequenceIndex. startNextLayout stops the active layout and starts the prepared one,
 * falling back to the default layout on failure. replaceSchedule swaps the list and keeps the
 * index and the prepared layout only while they still fit. Layout fields and the index change
 * under lock, while settingNext and retryQueued stop overlapping builds and repeated retry posts.
 */
package app.diagnostics;

import android.os.Handler;
import android.os.SystemClock;

import com.google.common.base.Strings;

import errors.RateLimitException;

import java.util.ArrayList;

import app.ads.AdException;
import app.ads.AdExchangeException;
import app.schedule.LayoutStartAtEvent;
import app.schedule.ScheduleInvalidEvent;
import app.schedule.LayoutPrepareEvent;
import app.schedule.LayoutStartEvent;

import org.greenrobot.eventbus.EventBus;
import app.layout.LayoutStartException;
import util.ExceptionFormatter;
import logging.Logger;
import xmds.InstallationState;

import uk.org.galrivio.player.Player;

public final class LayoutManager {
    public final Player player;

    public final DisplayManager layoutProvider;

    public final Scene sceneLayout;

    /**
     * Layout being shown; only startNextLayout and stop replace it, and the forwarding methods
     * that check isShowing skip it while it is not on screen.
     */
    public Layout currentLayout;

    /**
     * Layout built ahead of time by setNextLayout or changeLayoutTo; startNextLayout promotes it
     * and sets this back to null, and code that replaces it destroys the old one first.
     */
    public Layout nextLayout;

    /**
     * Monitor for currentLayout, nextLayout, schedule and sequenceIndex; separate from the
     * instance monitor that synchronized startNextLayout takes, so that method holds both while
     * swapping.
     */
    public final Object lock = new Object();

    /**
     * Cleared by stop; while false, startNextLayout returns at once and nothing is swapped in.
     */
    public boolean running = false;

    /**
     * Set while a next layout is being built; setNextLayout returns early if it is already set,
     * and startNextLayout posts a retry instead of swapping. It is read outside lock, so it acts
     * as the first gate.
     */
    public boolean settingNext = false;

    /**
     * Set when startNextLayout posts a retry, so further calls return early instead of posting
     * again.
     */
    public boolean retryQueued = false;

    public ArrayList<LayoutSpec> schedule = new ArrayList<>();

    /**
     * Position in schedule of the entry last chosen for preparation; -1 means none yet, since
     * setNextLayout adds one before reading.
     */
    public int sequenceIndex = -1;

    /**
     * Posted 500 ms later by startNextLayout when a build is in progress or nothing is prepared.
     */
    public final LayoutRetryTask retryTask = new LayoutRetryTask(this, 1);

    public LayoutStartTask startTask = new LayoutStartTask(this, 1);

    public LayoutManager(Player player, DisplayManager layoutProvider, Scene sceneLayout) {
        this.player = player;
        this.layoutProvider = layoutProvider;
        this.sceneLayout = sceneLayout;
    }

    /**
     * Raises each overlay layout's regions above the current layout, but only when the current
     * spec's hasId is false (repeatCount 0 or less); an exception on one overlay ends the loop and
     * is logged.
     */
    public final void bringOverlaysOnTop() {
        if (!this.currentLayout.spec.hasId()) {
            Logger.tag("XFA:LayoutManager").debug("bringOverlaysBackOnTop: Bringing overlays forward.");
            try {
                for (Layout overlayLayout : this.layoutProvider.overlayLayouts)
                    overlayLayout.bringRegionsToFront();
            } catch (Exception e) {
                Logger.tag("XFA:LayoutManager").error("bringOverlaysBackOnTop: Cannot bring overlays on top: %s", e.getMessage());
            }
        }
    }

    /**
     * Taking lock keeps this from running in the middle of a swap; errors are only logged.
     */
    public final void bringToFront() {
        try {
            synchronized (this.lock) {
                if (this.currentLayout != null && this.currentLayout.isShowing())
                    this.currentLayout.bringRegionsToFront();
            }
        } catch (Exception e) {
            Logger.tag("XFA:LayoutManager").debug(ExceptionFormatter.format(e, new StringBuilder("bringToFront: ")));
        }
    }

    public final void executeShellCommand(int widgetId) {
        synchronized (this.lock) {
            if (this.currentLayout != null && this.currentLayout.isShowing())
                this.currentLayout.executeShellCommand(widgetId);
        }
    }

    public final ArrayList<LayoutSpec> getSchedule() {
        return this.schedule;
    }

    /**
     * True only when the showing layout has a drawer that contains media with this widgetId.
     */
    public final boolean hasDrawerWidget(int widgetId) {
        synchronized (this.lock) {
            return (this.currentLayout != null && this.currentLayout.isShowing() && this.currentLayout.drawer != null && this.currentLayout.drawer.findMediaById(widgetId) != null);
        }
    }

    public final boolean hasActions() {
        return this.currentLayout != null && !this.currentLayout.actions.isEmpty();
    }

    public final boolean isLayoutRunning() {
        return (this.currentLayout != null && this.currentLayout.isShowing());
    }

    /**
     * settingNext is set before taking lock, so a concurrent startNextLayout queues a retry
     * instead of swapping while the replacement is built.
     */
    public final void changeLayoutTo(int layoutId) {
        try {
            this.settingNext = true;
            synchronized (this.lock) {
                // This spec has scheduleId 0, so the following setNextLayout restarts the schedule
                // from its first entry.
                LayoutSpec layoutItem = LayoutSpec.createLayoutItem(layoutId);
                Layout newLayout = new Layout(this.player, this.layoutProvider.getDimensions(false), layoutItem, this.sceneLayout);
                newLayout.construct();
                // When the new layout cannot run, the existing next layout is kept and nothing
                // starts.
                if (newLayout.canRun()) {
                    Layout previousNext = this.nextLayout;
                    // The old prepared layout is destroyed unless its own destroyed flag, read
                    // under its lock, shows this has already happened.
                    if (previousNext != null) {
                        boolean destroyed;
                        synchronized (previousNext.lock) {
                            destroyed = previousNext.destroyed;
                        }
                        if (!destroyed)
                            this.nextLayout.destroy();
                    }
                    this.nextLayout = newLayout;
                    this.sceneLayout.newLayoutId = newLayout.instanceId;
                    // Cleared before startNextLayout, which would otherwise just queue a retry.
                    this.settingNext = false;
                    startNextLayout();
                }
            }
        } catch (Exception e) {
            Logger.tag("XFA:LayoutManager").error("layoutChangeTo: exception = %s", e.getMessage());
        } finally {
            // A layout that cannot run, or fails to build, must not leave the manager stuck.
            this.settingNext = false;
        }
    }

    /**
     * Both checks run, so one id can hit both: a matching prepared layout is destroyed and a
     * LayoutPrepareEvent asks for a replacement, and a matching current layout makes
     * requestNextLayout move past it.
     */
    public final void removeLayout(int layoutId) {
        synchronized (this.lock) {
            if (this.nextLayout != null && this.nextLayout.layoutId == layoutId) {
                this.nextLayout.destroy();
                this.nextLayout = null;
                EventBus.getDefault().post(new LayoutPrepareEvent());
            }
            if (this.currentLayout != null && this.currentLayout.layoutId == layoutId)
                requestNextLayout();
        }
    }

    public final void layoutPrevious() {
        try {
            synchronized (this.lock) {
                // setNextLayout adds one before reading, so stepping back two makes it try the
                // entry just before the one the index held: index 4 becomes 2 and entry 3 is tried
                // first. With five entries, index 0 gives -2, wraps to 3, and entry 4 is tried;
                // index 1 gives -1, which is left as is and yields entry 0.
                this.sequenceIndex -= 2;
                // From the first entry, go back round to the last one.
                if (this.sequenceIndex < -1)
                    this.sequenceIndex += this.schedule.size();
                // setNextLayout resets the index to -1 when the current layout has scheduleId 0,
                // so after such a layout this goes to entry 0.
                setNextLayout();
                startNextLayout();
            }
        } catch (Exception e) {
            Logger.tag("XFA:LayoutManager").error("layoutPrevious: exception = %s", e.getMessage());
        }
    }

    public final void showWidget(int regionId, int widgetId) {
        synchronized (this.lock) {
            if (this.currentLayout != null && this.currentLayout.isShowing())
                this.currentLayout.showWidget(regionId, widgetId);
        }
    }

    public final void previousRegion(int regionId) {
        synchronized (this.lock) {
            if (this.currentLayout != null && this.currentLayout.isShowing())
                this.currentLayout.previousRegion(regionId);
        }
    }

    public final boolean replaceSchedule(ArrayList<LayoutSpec> newSchedule) {
        Logger.tag("XFA:LayoutManager").debug("Replacing Schedule");
        synchronized (this.lock) {
            this.schedule.clear();
            // ArrayList.clone makes a shallow copy, so later changes to the caller's list do not
            // reach schedule.
            this.schedule = (ArrayList<LayoutSpec>) newSchedule.clone();
            // Result: false when nothing is showing or the current scheduled layout is missing
            // from the new list; true for the splash (layoutId 0), for scheduleId 0 or below, and
            // when the current entry is still listed.
            boolean stillScheduled = true;
            if (this.currentLayout == null) {
                Logger.tag("XFA:LayoutManager").debug("replaceSchedule: No current Layout, resetting sequence");
                this.sequenceIndex = -1;
                stillScheduled = false;
            } else if (this.currentLayout.layoutId == 0) {
                Logger.tag("XFA:LayoutManager").debug("replaceSchedule: Splash Screen active, resetting sequence only");
                this.sequenceIndex = -1;
            } else if (this.currentLayout.spec.scheduleId > 0) {
                Logger.tag("XFA:LayoutManager").debug("replaceSchedule: Current Layout %s", this.currentLayout.describeInstance());
                // contains goes through LayoutSpec.equals, which compares keys, so a fresh spec
                // with the same fields counts as the same entry.
                stillScheduled = this.schedule.contains(this.currentLayout.spec);
                // The index is also reset when the list is shorter than the index: index 5 with
                // two entries becomes -1.
                if (!stillScheduled || this.schedule.size() < this.sequenceIndex) {
                    Logger.tag("XFA:LayoutManager").warn("replaceSchedule: Current layout no-longer scheduled, or sequence needs resetting: %s", this.currentLayout.describeInstance());
                    this.sequenceIndex = -1;
                }
            } else {
                Logger.tag("XFA:LayoutManager").debug("replaceSchedule: We're showing a schedule with ID 0 or below, so we should keep that up");
            }
            if (this.nextLayout != null) {
                Logger.tag("XFA:LayoutManager").debug("replaceSchedule: Next Layout %s", this.nextLayout.describeInstance());
                // A prepared next layout survives only if it equals the entry at sequenceIndex,
                // where setNextLayout left the index when it prepared it. A reset index (-1) never
                // matches. The range tests run first, so get stays in range.
                if (this.sequenceIndex < 0 || this.schedule.size() <= this.sequenceIndex || (!this.schedule.get(this.sequenceIndex).equals(this.nextLayout.spec))) {
                    Logger.tag("XFA:LayoutManager").debug("replaceSchedule: Destroying next layout that does not match");
                    this.nextLayout.destroy();
                    this.nextLayout = null;
                }
            }
            // Preparation is requested only when there is something to schedule and no next
            // layout was kept.
            if (this.schedule.size() > 0 && this.nextLayout == null)
                EventBus.getDefault().post(new LayoutPrepareEvent());
            Logger.tag("XFA:LayoutManager").debug("replaceSchedule: Current Still Scheduled: [%s]", stillScheduled);
            return stillScheduled;
        }
    }

    public final void setNextLayout() {
        // Checked before lock is taken, so a second call during a build returns at once instead of
        // blocking.
        if (this.settingNext) {
            Logger.tag("XFA:LayoutManager").info("setNextLayout: already setting next layout");
            return;
        }
        Logger.tag("XFA:LayoutManager").info("setNextLayout: next layout is %s set", (this.nextLayout == null) ? "not" : "already");
        this.settingNext = true;
        synchronized (this.lock) {
            try {
                // The old prepared layout is destroyed but left in nextLayout; it is overwritten
                // below by the new or the default layout when either can be made.
                if (this.nextLayout != null) {
                    Logger.tag("XFA:LayoutManager").info("Next Layout already set, destroying it.");
                    this.nextLayout.destroy();
                }
            } catch (Exception e) {
                Logger.tag("XFA:LayoutManager").error("setNextLayout: Existing next Layout can't be cleared, e: %s", e.getMessage());
            }
            try {
                // After a layout with scheduleId 0, such as one from changeLayoutTo, the walk
                // restarts, so entry 0 is read first.
                if (this.currentLayout != null && this.currentLayout.spec.scheduleId == 0)
                    this.sequenceIndex = -1;
                this.sequenceIndex++;
                // An empty list throws AdExchangeException, which the outer catch treats as the
                // empty-schedule case and answers with the default layout.
                if (this.schedule.size() == 0)
                    throw new AdExchangeException();
                // tries limits the walk to one pass: with three entries that all fail canRun, the
                // fourth turn throws "Schedule Invalid" and the default layout is used.
                int tries = 0;
                while (true) {
                    if (tries >= this.schedule.size())
                        throw new Exception("Schedule Invalid: size is " + this.schedule.size());
                    tries++;
                    // Wraps past the end: in a three-entry list, index 3 becomes 0.
                    if (this.sequenceIndex >= this.schedule.size())
                        this.sequenceIndex = 0;
                    LayoutSpec spec = this.schedule.get(this.sequenceIndex);
                    if (spec.isAdSpace) {
                        // Move on to the next alternative once the current one has reached its play limit
                        FileCache store = FileCache.getInstance(this.player.getApplicationContext());
                        String adSpaceKey = spec.adSpaceKey;
                        // Version and play count per adSpaceKey are kept in the FileCache
                        // instance, so rotation carries over between calls; a missing key counts
                        // as 0.
                        int version = store.versions.containsKey(adSpaceKey) ? store.versions.get(adSpaceKey) : 0;
                        // Example: maxPlays 3, two alternatives, version 0 with three plays moves
                        // to version 1, and from version 1 it wraps back to 0. Below the limit,
                        // only the play count rises.
                        if ((store.useCount.containsKey(adSpaceKey) ? store.useCount.get(adSpaceKey) : 0) >= spec.maxPlays) {
                            version++;
                            if (version >= spec.alternatives.size())
                                version = 0;
                            store.setVersion(version, adSpaceKey);
                        } else {
                            store.incrementUse(adSpaceKey);
                        }
                        // Version 0 plays the ad-space spec itself; a higher version plays that
                        // alternative, which is then the spec that gets the canRun flag below.
                        if (version > 0)
                            spec = spec.alternatives.get(version);
                    }
                    try {
                        Layout layout = new Layout(this.player, this.layoutProvider.getDimensions(false), spec, this.sceneLayout);
                        layout.construct();
                        // The first runnable entry becomes nextLayout, and break ends the loop
                        // with the index left on it.
                        if (layout.canRun()) {
                            this.nextLayout = layout;
                            this.sceneLayout.newLayoutId = layout.instanceId;
                            spec.canRun = true;
                            Logger.tag("XFA:LayoutManager").info("setNextLayout: layout set: %s", layout.layoutId);
                            break;
                        }
                        Logger.tag("XFA:LayoutManager").debug("setNextLayout: canRun is false for %s", layout.layoutId);
                        spec.canRun = false;
                        layout.destroy();
                        // With retryOnFail, a failed canRun also posts ScheduleInvalidEvent; in
                        // either case the walk goes on to the next entry.
                        if (spec.retryOnFail)
                            try {
                                EventBus.getDefault().post(new ScheduleInvalidEvent());
                            } catch (Exception ignored) {
                            }
                    } catch (AdException e) {
                        // An AdException skips the entry without removing it from the schedule.
                        Logger.tag("XFA:LayoutManager").info("setNextLayout: no adspace ad available, skipping");
                    } catch (Exception e) {
                        Logger.tag("XFA:LayoutManager").debug("setNextLayout: can't create Layout. tries: %s, currentSequence: %s, e: %s ", tries, this.sequenceIndex, e.getMessage());
                        // Any other construction failure drops the entry from the schedule until
                        // the next replaceSchedule. The next entry then moves into this index, and
                        // the dropped one no longer counts as tried.
                        if (this.schedule.remove(spec)) {
                            this.sequenceIndex--;
                            tries--;
                        }
                    }
                    // Each turn that does not break advances one entry; the break skips this, so
                    // the index stays on the chosen entry.
                    this.sequenceIndex++;
                }
            } catch (Exception e) {
                if (e instanceof AdExchangeException) {
                    Logger.tag("XFA:LayoutManager").debug("setNextLayout: Empty schedule.");
                } else {
                    Logger.tag("XFA:LayoutManager").error("setNextLayout: Cannot set the next Layout from the Schedule. e: %s", e.getMessage());
                }
                try {
                    // Any failure ends with the default layout prepared instead, so
                    // startNextLayout still has something to show.
                    this.nextLayout = this.layoutProvider.createDefaultLayout();
                    this.sceneLayout.newLayoutId = this.nextLayout.instanceId;
                } catch (Exception e2) {
                    Logger.tag("XFA:LayoutManager").error("setNextLayout: Unable to prepare next layout and unable to show splash screen. e: %s", e2.getMessage());
                }
            }
            // Both the success path and the fallback path reach this reset.
            this.settingNext = false;
        }
    }

    /**
     * Instance-synchronized, so concurrent calls run one at a time; the swap itself also takes
     * lock.
     */
    public final synchronized void startNextLayout() {
        if (!this.running) {
            Logger.tag("XFA:LayoutManager").info("startNextLayout: Not running.");
            return;
        }
        Logger.tag("XFA:LayoutManager").debug("startNextLayout: setting next layout %s, next layout is %s", this.settingNext, (this.nextLayout == null) ? "not set" : "already set");
        // These early returns skip the 2.5 s post at the end of the method.
        if (this.retryQueued) {
            Logger.tag("XFA:LayoutManager").debug("startNextLayout: Retry is queued, don't queue again.");
            return;
        }
        // new Handler() binds to the calling thread's Looper, so the retry runs on that thread 500
        // ms later.
        if (this.settingNext) {
            Logger.tag("XFA:LayoutManager").debug("startNextLayout: setting next layout, queue retry");
            this.retryQueued = true;
            (new Handler()).postDelayed(this.retryTask, 500L);
            return;
        }
        // With nothing prepared, a LayoutRetryTask with action 0 is posted at 50 ms, ahead of
        // retryTask at 500 ms.
        if (this.nextLayout == null) {
            Logger.tag("XFA:LayoutManager").debug("startNextLayout: not setting next layout, will do that and queue retry.");
            this.retryQueued = true;
            (new Handler()).postDelayed(this.retryTask, 500L);
            (new Handler()).postDelayed(new LayoutRetryTask(this, 0), 50L);
            return;
        }
        Logger.tag("XFA:LayoutManager").debug("startNextLayout: Proceed with starting the next Layout. %s", this.nextLayout.describeInstance());
        synchronized (this.lock) {
            // Becomes the longest region transitionDuration of the old layout, in milliseconds as
            // postDelayed takes it: regions with 300 and 800 give 800.
            long stopDuration = 0L;
            try {
                if (this.currentLayout != null) {
                    Logger.tag("XFA:LayoutManager").debug("startNextLayout: Stopping current Layout %s ", this.currentLayout.describeInstance());
                    this.currentLayout.stop(false);
                    if (this.currentLayout.regions != null)
                        for (Region region : this.currentLayout.regions)
                            stopDuration = Math.max(stopDuration, region.transitionDuration);
                }
                Logger.tag("XFA:LayoutManager").debug("startNextLayout: Current Layout stopped and cleared. Stopping duration: %s", stopDuration);
            } catch (Exception e) {
                stopDuration = 0L;
                Logger.tag("XFA:LayoutManager").error("startNextLayout: Stopping: e = %s", e.getMessage());
            }
            // Cleared even when stopping failed, so the old layout is never left as current.
            this.currentLayout = null;
            try {
                // canRun is checked again because the layout may have changed since it was
                // prepared; one that now fails is destroyed, and the throw sends control to the
                // default-layout fallback.
                if (!this.nextLayout.canRun()) {
                    this.nextLayout.destroy();
                    throw new RateLimitException("Layout has been changed after pre-check, probably due to blacklisted media. Skipping.");
                }
                this.currentLayout = this.nextLayout;
                this.nextLayout = null;
                Logger.tag("XFA:LayoutManager").debug("startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");
                try {
                    Logger.tag("XFA:LayoutManager").info("Starting current layout %s", this.currentLayout.describeInstance());
                    this.currentLayout.start();
                    // Records the started layoutId as a string, e.g. 42 gives "42".
                    InstallationState.playerState = this.currentLayout.layoutId + "";
                } catch (Exception e) {
                    Logger.tag("XFA:LayoutManager").error("Layout failed to start. e = %s", e.getMessage());
                    // A failing default layout is cleared from layoutProvider before
                    // LayoutStartException passes control to the fallback below.
                    if (this.currentLayout.spec.equals(this.layoutProvider.defaultLayout))
                        this.layoutProvider.defaultLayout = null;
                    throw new LayoutStartException("Layout wont start: " + e.getMessage());
                }
                int i = this.currentLayout.instanceId;
                // The previous current id becomes old and the new instance becomes current;
                // Scene.isOtherLayout uses these ids to tell which views belong to live layouts.
                this.sceneLayout.oldLayoutId = this.sceneLayout.currentLayoutId;
                this.sceneLayout.currentLayoutId = i;
                Logger.tag("XFA:LayoutManager").debug("startNextLayout: Layout %s started", this.currentLayout.describeInstance());
                try {
                    // While a transition runs, raising the regions waits for a LayoutStartTask
                    // posted after stopDuration; otherwise regions, overlays and the view layout
                    // are refreshed now.
                    if (stopDuration > 0L) {
                        (new Handler()).postDelayed(new LayoutStartTask(this, 0), stopDuration);
                    } else {
                        this.currentLayout.bringRegionsToFront();
                        bringOverlaysOnTop();
                        this.sceneLayout.view.requestLayout();
                    }
                } catch (Exception e) {
                    Logger.tag("XFA:LayoutManager").error("startNextLayout: Cannot bring current layout on top: %s", e.getMessage());
                }
            } catch (Exception e) {
                // Fallback: the half-started layout is stopped, then the default layout is started
                // and recorded in Scene; if that fails too, a SplashTask is posted 2 s later.
                Logger.tag("XFA:LayoutManager").error("startNextLayout: e = %s", e.getMessage());
                try {
                    // currentLayout may already be null here; the exception that follows is caught
                    // and logged.
                    this.currentLayout.stop(true);
                } catch (Exception e2) {
                    Logger.tag("XFA:LayoutManager").error("startNextLayout: Unable to stop currentLayout after a partial start. e: %s", e2.getMessage());
                }
                this.currentLayout = null;
                try {
                    this.currentLayout = this.layoutProvider.createDefaultLayout();
                    this.currentLayout.start();
                    int j = this.currentLayout.instanceId;
                    this.sceneLayout.oldLayoutId = this.sceneLayout.currentLayoutId;
                    this.sceneLayout.currentLayoutId = j;
                    Logger.tag("XFA:LayoutManager").debug("startNextLayout: Current Layout set to Splash Screen.");
                } catch (Exception e2) {
                    Logger.tag("XFA:LayoutManager").error("startNextLayout: Unable to start default or splash - DOA: e = %s", e.getMessage());
                    (new Handler()).postDelayed(new SplashTask(), 2000L);
                }
            }
        }
        // Reached after both a normal start and the fallback; a WidgetRunnable with action 0 is
        // posted 2.5 s later.
        Logger.tag("XFA:LayoutManager").debug("startNextLayout: Prepare next Layout.");
        (new Handler()).postDelayed(new WidgetRunnable(0), 2500L);
    }

    public final void stop() {
        Logger.tag("XFA:LayoutManager").info("stop");
        // Clearing running first makes later startNextLayout calls return at once; the schedule is
        // emptied below, so setNextLayout finds it empty until replaceSchedule fills it.
        this.running = false;
        if (this.currentLayout != null) {
            if (this.currentLayout.isShowing())
                this.currentLayout.stop(true);
            this.currentLayout.destroy();
            this.currentLayout = null;
        }
        if (this.nextLayout != null) {
            this.nextLayout.destroy();
            this.nextLayout = null;
        }
        this.schedule.clear();
    }

    /** Asks for the next layout to start, 1.5 s ahead with a start event when it has a target URL. */
    public final void requestNextLayout() {
        synchronized (this.lock) {
            if (this.nextLayout != null && (!Strings.isNullOrEmpty(this.nextLayout.spec.targetUrl))) {
                // An absolute uptimeMillis timestamp that both events share, so they agree on the
                // start time: uptime 10000 gives 11500.
                long delay = SystemClock.uptimeMillis() + 1500L;
                EventBus.getDefault().post(new LayoutStartEvent(this.nextLayout.spec.targetUrl, this.nextLayout.spec.scheduleId, this.nextLayout.layoutId, delay));
                EventBus.getDefault().post(new LayoutStartAtEvent(delay, true));
            } else {
                EventBus.getDefault().post(new LayoutStartAtEvent());
            }
        }
    }
}
