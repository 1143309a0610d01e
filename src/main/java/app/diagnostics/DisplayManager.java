/*
 * Drives what the screen shows. start builds the scene, copies the bundled assets, starts the
 * local library server, the stat, ad, location and optional sync helpers, registers with the
 * EventBus, then evaluates the schedule and starts the first layout. evaluateSchedule is the
 * central step and runs again on schedule, file and invalid-schedule events: it gives the layout
 * manager a playlist, rebuilds the overlays, queues commands and arms an alarm for the next check.
 * Interactive and sync events arrive as EventBus subscriptions, most of them on the main thread,
 * and become calls on the layout manager. stop undoes the registrations and clears the handler and
 * the overlays.
 */
package app.diagnostics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;
import com.google.common.base.Strings;

import com.signage.player.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import actions.LayoutAction;
import adspace.AdspaceExchangeManager;
import app.ads.InvalidScheduleException;
import app.schedule.CollectNowEvent;
import app.schedule.LayoutStartAtEvent;
import app.schedule.FilesChangedEvent;
import app.schedule.ScheduleInvalidEvent;
import app.schedule.HeartBeatEvent;
import app.schedule.LayoutDownloadedEvent;
import app.schedule.LayoutExpiredEvent;
import app.schedule.TriggerEvent;
import app.schedule.LayoutChangeAction;
import app.schedule.LayoutPrepareEvent;
import app.schedule.RegionMediaSwitchedEvent;
import app.schedule.ScreenShotEvent;
import app.schedule.UpdateReadyEvent;
import app.schedule.XmrSyncEvent;
import app.webserver.LibraryServer;
import app.wifi.RunnableCommand;
import app.wifi.ScheduledCommand;
import events.SyncResetEvent;
import events.SyncWidgetStartEvent;
import logging.Logger;
import schedule.ExternalScreenShotEvent;
import schedule.ScheduleChangeEvent;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.XmdsService;
import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.ScreenshotTask;

/**
 * The display controller: it builds the scene, evaluates the schedule into the layouts that may
 * play now, hands them to the layout manager, runs the overlays, schedule commands and actions,
 * and reacts to the events that the rest of the player posts.
 */
public final class DisplayManager {
    private static final String TAG = "XFA:DisplayManager";

    public final Player player;
    /**
     * Set at the end of start and cleared first thing in stop.
     */
    public boolean running;
    public Scene scene;
    public LayoutManager layoutManager;
    public ScheduleManager scheduleManager;
    public StatManager statManager;
    public AdspaceExchangeManager adspaceManager;
    public SyncManager syncManager;
    public LocationState locationState;
    /**
     * Chosen again on every evaluateSchedule and read by createDefaultLayout.
     */
    public LayoutSpec defaultLayout;
    public final List<Layout> overlayLayouts = new ArrayList<>();
    /** The schedule's own actions (touch and webhook). */
    public final List<LayoutAction> webhookActions = new ArrayList<>();
    /**
     * Layout changes requested at run time. Each evaluation adds a copy of them to the schedule,
     * and isLayoutActionFulfilled looks them up by uuid.
     */
    public final List<LayoutChangeAction> changeActions = new ArrayList<>();
    /**
     * Every schedule item from the last evaluation, taken before validity filtering.
     */
    public List<LayoutSpec> scheduledLayoutsCopy = new ArrayList<>();
    /**
     * The alarm that evaluateSchedule arms is set for this time.
     */
    public LocalDateTime nextScheduleCheck;
    public LocalDateTime lastHeartBeat;
    public LibraryServer libraryServer;
    /**
     * True when the last evaluation found a global dependant file missing and so dropped every
     * valid item.
     */
    public boolean scheduleCleared;
    /**
     * Posts to the main thread. Schedule commands and timed layout starts wait here, and stop
     * removes all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DisplayManager(Player player) {
        this.player = player;
    }

    public void start() {
        Context context = player.getApplicationContext();
        // Must come before any layout is created, since LayoutManager and every Layout are given
        // this scene.
        scene = new Scene((AbsoluteLayout) player.findViewById(R.id.main_layout));

        FileCache files = FileCache.getInstance(context);
        // The core files, and the scripts that the web widgets' pages load from the app's files.
        for (String asset : new String[]{"0.xlf", "splash.png", "logo.png", "legacy_jquery.min.js", "legacy_jquery-cycle.min.js",
                "legacy_jquery.marquee.js", "legacy_jquery.fittext.js", "legacy_xibo-text-render.js"}) {
            files.copyAsset(context, asset);
        }

        libraryServer = new LibraryServer(context, AppSettings.embeddedServerPort);
        // A failure to start is only logged, and the player carries on without the server.
        try {
            libraryServer.start();
        } catch (Exception e) {
            Logger.tag(TAG).error("The library web server cannot start: %s", e.getMessage());
        }

        statManager = new StatManager(context);
        adspaceManager = new AdspaceExchangeManager(context);
        // Registered first, so that it hears the ads that its first refresh loads.
        EventBus.getDefault().register(adspaceManager);
        // Set from the settings right away, and getAdspaceManager reads the same setting again on
        // every call.
        adspaceManager.setActive(AppSettings.isAdspaceEnabled());
        // The schedule manager is passed the splash item along with the ad and stat managers.
        scheduleManager = new ScheduleManager(context, adspaceManager, statManager, LayoutSpec.createSplashItem());
        layoutManager = new LayoutManager(player, this, scene);

        locationState = new LocationState(context);
        locationState.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is used when it is on, else the network provider. Updates are asked for at most
        // every 60 s or 100 m, and any exception, such as a SecurityException or a null location
        // manager, only leaves the player without location.
        try {
            locationState.gpsEnabled = locationState.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            locationState.networkEnabled = locationState.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            String provider = locationState.gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            locationState.locationManager.requestLocationUpdates(provider, 60000L, 100f, locationState);
        } catch (Exception e) {
            Logger.tag(TAG).info("Location is not available: %s", e.getMessage());
        }

        EventBus.getDefault().register(statManager);
        // This object is registered only once every manager its handlers call has been created.
        EventBus.getDefault().register(this);
        running = true;

        // A display with a sync service name takes part in sync between displays.
        if (!Strings.isNullOrEmpty(AppSettings.syncServiceName)) {
            syncManager = new SyncManager(context);
            EventBus.getDefault().register(syncManager);
        }

        // A zero or negative interval leaves periodic screenshots off.
        if (AppSettings.screenShotInterval > 0) {
            ScreenShotReceiver.scheduleScreenShot(context);
        }

        // The schedule is evaluated first, so the layout manager already holds the new playlist
        // when startNextLayout runs.
        evaluateSchedule();
        layoutManager.running = true;
        layoutManager.startNextLayout();
    }

    /**
     * Unregisters every handler first, so no event reaches a half-stopped manager. It then drops
     * pending handler work and stops the server, location updates and overlays, and stops the
     * layout manager last.
     */
    public void stop() {
        running = false;
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(statManager);
        EventBus.getDefault().unregister(adspaceManager);
        if (syncManager != null) {
            EventBus.getDefault().unregister(syncManager);
        }
        handler.removeCallbacksAndMessages(null);
        libraryServer.stop();
        try {
            // Wrapped so that a null location manager or a refused call does not stop the rest of
            // the shutdown.
            locationState.locationManager.removeUpdates(locationState);
        } catch (Exception e) {
            Logger.tag(TAG).debug("stop: %s", e.getMessage());
        }
        for (Layout overlay : overlayLayouts) {
            // Each overlay is stopped and then destroyed, and the list is emptied so that a later
            // start begins with none.
            overlay.stop(true);
            overlay.destroy();
        }
        overlayLayouts.clear();
        layoutManager.stop();
    }

    /**
     * Reads the schedule and hands the layouts that may play now to the layout manager, starts and
     * stops the overlays, queues the schedule's commands and arms the next schedule check.
     */
    public void evaluateSchedule() {
        Context context = player.getApplicationContext();
        try {
            // A bad file is only logged, and evaluation goes on with whatever the schedule manager
            // then holds.
            scheduleManager.loadFromFile();
        } catch (InvalidScheduleException e) {
            Logger.tag(TAG).error("evaluateSchedule: invalid schedule file");
        }
        // The pending layout changes are passed as a copy, so the schedule manager does not share
        // the live list.
        scheduleManager.addLayouts(new ArrayList<>(changeActions));
        scheduledLayoutsCopy = new ArrayList<>(scheduleManager.schedules);
        if (syncManager != null) {
            // The schedule's sync events are the channels; new ones need a new election.
            ArrayList<String> channels = new ArrayList<>();
            for (LayoutSpec spec : scheduleManager.schedules) {
                // Keeps the first of each distinct non-empty targetUrl, in schedule order.
                // ArrayList.equals also counts order, so going from B,A to A,B posts a reset.
                if (!Strings.isNullOrEmpty(spec.targetUrl) && !channels.contains(spec.targetUrl)) {
                    channels.add(spec.targetUrl);
                }
            }
            if (!channels.equals(syncManager.channels)) {
                syncManager.channels = channels;
                EventBus.getDefault().post(new SyncResetEvent());
            }
        }
        // The schedule's default layout, else the splash layout, plays when nothing else may.
        defaultLayout = scheduleManager.defaultItem;
        // Any item marked retryOnFail replaces the default. When several are marked, the last one
        // in schedule order wins.
        for (LayoutSpec spec : scheduleManager.schedules) {
            if (spec.retryOnFail) {
                defaultLayout = spec;
            }
        }
        // The running layout's id is passed on before the valid items are worked out.
        if (layoutManager.currentLayout != null) {
            scheduleManager.currentLayoutId = layoutManager.currentLayout.layoutId;
        }
        ArrayList<LayoutSpec> valid = scheduleManager.getValidSchedules();

        scheduleCleared = false;
        // Every global dependant is checked, not only those up to the first missing one, so each
        // missing file gets logged. A single missing file is enough to empty the valid list.
        for (String dependant : scheduleManager.globalDependants) {
            if (!FileCache.getInstance(context).verifyFile(context, dependant)) {
                Logger.tag(TAG).error("evaluateSchedule: global dependant %s is missing", dependant);
                scheduleCleared = true;
            }
        }
        // With the list emptied, every overlay is stopped and the playlist is built from no valid
        // items.
        if (scheduleCleared) {
            valid.clear();
        }

        setOverlays(ScheduleManager.selectTopPriority(valid));

        // No ad item is resolved while ad space is off; otherwise it goes in with the normal and
        // interrupt items.
        LayoutSpec axe = getAdspaceManager() == null ? null : scheduleManager.resolveAdspaceItem();
        ArrayList<LayoutSpec> playlist = scheduleManager.resolveNormalAndInterrupts(ScheduleManager.groupCyclePlayback(valid), axe);
        layoutManager.replaceSchedule(playlist);

        webhookActions.clear();
        // The final list is refilled in place, so any code holding it sees the new actions.
        webhookActions.addAll(scheduleManager.actions);
        runCommands(scheduleManager.commands);

        nextScheduleCheck = ScheduleManager.findLatestValidTime(scheduleManager.schedules);
        Intent intent = new Intent(context, ScheduleChangeReceiver.class);
        // With FLAG_UPDATE_CURRENT and the same request code the same pending intent is reused, so
        // each evaluation moves the single alarm instead of adding another.
        PendingIntent pending = PendingIntent.getBroadcast(context, ScheduleChangeReceiver.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay is at least one second. A check 30 s ahead gives 30000 ms, and one already 5 s
        // past gives 1000 ms. ELAPSED_REALTIME does not wake a sleeping device.
        long delay = Math.max(1, Seconds.secondsBetween(new LocalDateTime(), nextScheduleCheck).getSeconds()) * 1000L;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pending);
    }

    /** Keeps the overlays that are still scheduled, stops the others and starts the new ones. */
    private void setOverlays(List<LayoutSpec> specs) {
        List<Layout> keep = new ArrayList<>();
        for (Layout overlay : overlayLayouts) {
            // specs is changed in place. Each overlay that is still scheduled is taken out of it,
            // so only new items are left for the start loop. A spec listed twice loses only one
            // copy and starts a second overlay.
            if (specs.contains(overlay.spec)) {
                keep.add(overlay);
                specs.remove(overlay.spec);
            } else {
                overlay.stop(true);
                overlay.destroy();
                // Takes the overlay's instance id back out of the scene's excluded ids, where the
                // start loop put it.
                scene.excludedIds.remove(Integer.valueOf(overlay.instanceId));
            }
        }
        for (LayoutSpec spec : specs) {
            try {
                // Each new overlay gets the full-screen bounds. One that throws is logged and
                // skipped, and the rest still start; one whose canRun is false is destroyed and
                // not kept.
                Layout overlay = new Layout(player, getDimensions(false), spec, scene);
                overlay.construct();
                if (overlay.canRun()) {
                    scene.excludedIds.add(overlay.instanceId);
                    overlay.start();
                    keep.add(overlay);
                } else {
                    overlay.destroy();
                }
            } catch (Exception e) {
                Logger.tag(TAG).error("setOverlays: cannot start overlay %s: %s", spec.layoutId, e.getMessage());
            }
        }
        // Replaced only after both loops, so the list is not changed while the first loop walks
        // it.
        overlayLayouts.clear();
        overlayLayouts.addAll(keep);
    }

    /** Runs each schedule command at its time. */
    private void runCommands(List<ScheduledCommand> commands) {
        Context context = player.getApplicationContext();
        for (ScheduledCommand command : commands) {
            // Milliseconds from now to the command's time. A time already past, even by one
            // millisecond, is dropped; a time of exactly now runs on the handler's next turn.
            long delay = command.timestamp.toDate().getTime() - System.currentTimeMillis();
            if (delay >= 0) {
                // Runs on the main-thread handler, which stop clears, so commands still waiting
                // are dropped on stop. The command text is resolved when it fires, not when it is
                // queued, and errors are only logged.
                handler.postDelayed(() -> {
                    try {
                        ErrorReporter.executeDbTask(new RunnableCommand(context, AppSettings.resolveCommand(command.label)));
                    } catch (Exception e) {
                        Logger.tag(TAG).error("Schedule command %s cannot run: %s", command.label, e.getMessage());
                    }
                }, delay);
            }
        }
    }

    /** The default layout, or the splash layout when it cannot run. */
    public Layout createDefaultLayout() throws Exception {
        // Only a default whose files the schedule check verified: building one reads its media.
        if (defaultLayout != null && defaultLayout.canRun) {
            Layout layout = new Layout(player, getDimensions(false), defaultLayout, scene);
            try {
                layout.construct();
                if (layout.canRun()) {
                    return layout;
                }
            } catch (Exception e) {
                Logger.tag(TAG).error("createDefaultLayout: default layout cannot run: %s", e.getMessage());
            }
            // Reached when construct throws or canRun is false. The half-built layout is destroyed
            // before the splash takes its place.
            layout.destroy();
        }
        // Exceptions from building the splash are not caught here and go to the caller.
        return createSplashLayout();
    }

    /**
     * Unlike the default layout, the splash is not checked with canRun.
     */
    private Layout createSplashLayout() throws Exception {
        Layout splash = new Layout(player, getDimensions(false), LayoutSpec.createSplashItem(), scene);
        splash.construct();
        return splash;
    }

    /** The area a new layout is fitted into: the whole scene. */
    public Bounds getDimensions(boolean unused) {
        // The flag is ignored, so every layout and overlay gets the same full-screen bounds.
        return getScreenDimensions();
    }

    public Bounds getScreenDimensions() {
        // The scene view's size is used once the view has been laid out. Before the first layout
        // pass its width is 0, so the display metrics are used instead.
        if (scene != null && scene.view.getWidth() > 0) {
            return new Bounds(0, 0, scene.view.getWidth(), scene.view.getHeight());
        }
        DisplayMetrics metrics = player.getResources().getDisplayMetrics();
        return new Bounds(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /** The ad exchange, or null when ad space is off. */
    public AdspaceExchangeManager getAdspaceManager() {
        // The setting is read on every call, so turning ad space off takes effect here even though
        // the manager stays registered.
        return AppSettings.isAdspaceEnabled() ? adspaceManager : null;
    }

    /** The active actions of the schedule, the current layout and the overlays. */
    public Iterable<LayoutAction> getActiveActions() {
        // A copy, so removing inactive actions leaves the source lists untouched. The order is
        // schedule actions, then the current layout's, then the overlays'.
        List<LayoutAction> actions = new ArrayList<>(webhookActions);
        if (layoutManager != null && layoutManager.currentLayout != null) {
            actions.addAll(layoutManager.currentLayout.actions);
        }
        for (Layout overlay : overlayLayouts) {
            actions.addAll(overlay.actions);
        }
        actions.removeIf(action -> !action.active);
        return actions;
    }

    /** Whether the layout change that put this layout in the schedule has run its course. */
    public boolean isLayoutActionFulfilled(LayoutSpec spec) {
        for (LayoutChangeAction action : changeActions) {
            // The first change action whose uuid matches the spec's layoutCode decides. A spec
            // with no matching action counts as fulfilled.
            if (action.uuid.equals(spec.layoutCode)) {
                return action.isServiced();
            }
        }
        return true;
    }

    /** Runs an interactive action on the current layout or the schedule. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAction(LayoutAction action) {
        Logger.tag(TAG).info("Running action %s on %s %s", action.actionType, action.targetType, action.targetId);
        // Only the target type "region" sends navWidget and previous to a region; any other value
        // takes the layout-wide path.
        boolean region = "region".equals(action.targetType);
        switch (action.actionType) {
            case "navLayout":
                // The layoutCode is looked up in the file cache's flags map, and an unknown code
                // does nothing.
                Integer layoutId = FileCache.getInstance(player).flags.get(action.layoutCode);
                if (layoutId != null) {
                    layoutManager.changeLayoutTo(layoutId);
                }
                break;
            case "navWidget":
                // A widget the layout manager does not report as a drawer widget is ignored.
                // Outside a region the widget id goes to executeShellCommand.
                if (layoutManager.hasDrawerWidget(action.widgetId)) {
                    if (region) {
                        layoutManager.showWidget(action.targetId, action.widgetId);
                    } else {
                        layoutManager.executeShellCommand(action.widgetId);
                    }
                }
                break;
            case "previous":
                if (region) {
                    layoutManager.previousRegion(action.targetId);
                } else {
                    layoutManager.layoutPrevious();
                }
                break;
            case "next":
                // next ignores the target, so even a region target moves the whole layout on.
                layoutManager.requestNextLayout();
                break;
            default:
                // An unknown type is only logged.
                Logger.tag(TAG).error("Unknown action type %s", action.actionType);
        }
    }

    /** A webhook trigger from a widget runs the actions that wait for its code. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrigger(TriggerEvent trigger) {
        // Only active actions are checked, and every one whose trigger type is webhook and whose
        // code equals the key runs, so one trigger can run several actions.
        for (LayoutAction action : getActiveActions()) {
            if ("webhook".equals(action.triggerType) && trigger.key.equals(action.triggerCode)) {
                onAction(action);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrepareNext(LayoutPrepareEvent event) {
        layoutManager.setNextLayout();
    }

    /** Starts a widget that an action navigated into a region (Layout.showWidget), then raises the overlays. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSwitched(RegionMediaSwitchedEvent event) {
        if (layoutManager.currentLayout != null) {
            for (Region region : layoutManager.currentLayout.regions) {
                // Only regions that hold navigated media with no statStart yet are started.
                if (region.navigatedMedia != null && region.navigatedMedia.statStart == null) {
                    region.startNext(false);
                }
            }
        }
        // The overlays are raised after every switch, whether or not a region was started.
        layoutManager.bringOverlaysOnTop();
    }

    /** Re-evaluates the schedule; the flag asks for the splash layout at once instead. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleInvalid(ScheduleInvalidEvent event) {
        if (!event.flag) {
            evaluateSchedule();
            return;
        }
        try {
            Layout splash = createSplashLayout();
            // A next layout already prepared is destroyed, so that only the splash waits to start.
            // The scene's newLayoutId is set to the splash instance before it starts.
            if (layoutManager.nextLayout != null) {
                layoutManager.nextLayout.destroy();
            }
            layoutManager.nextLayout = splash;
            scene.newLayoutId = splash.instanceId;
            layoutManager.startNextLayout();
        } catch (Exception e) {
            Logger.tag(TAG).error("Cannot revert to the splash layout: %s", e.getMessage());
        }
    }

    /**
     * A schedule change, like a file change below, reruns the full evaluation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleChange(ScheduleChangeEvent event) {
        evaluateSchedule();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilesChanged(FilesChangedEvent event) {
        evaluateSchedule();
    }

    /** A layout ran its course: the current one moves on; the splash screen starts the next. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLayoutExpired(LayoutExpiredEvent expired) {
        Layout current = layoutManager.currentLayout;
        // The splash reports id 0 and the name "splash", and its end starts the next layout
        // directly. Any other expiry counts only when its name matches the current layout's
        // describeInstance text, so an event from a layout that was already replaced is ignored.
        if (expired.id == 0 && "splash".equals(expired.name)) {
            layoutManager.startNextLayout();
        } else if (current != null && current.describeInstance().equals(expired.name)) {
            layoutManager.requestNextLayout();
        }
    }

    /** Starts the next layout at the time asked for. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartAt(LayoutStartAtEvent timer) {
        if (timer.enabled) {
            // A disabled timer is ignored. The deadline is on the uptime clock that postAtTime
            // uses, and the same startTask serves both timed and sync starts.
            handler.postAtTime(layoutManager.startTask, timer.deadline);
        }
    }

    /** The sync publisher started a layout: it starts here at the publisher's tick on this clock. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncLayoutStart(XmrSyncEvent event) {
        Layout next = layoutManager.nextLayout;
        // When the prepared next layout is not the publisher's, the manager changes to it at once
        // without waiting for the tick. Otherwise the start waits for the tick shifted by the sync
        // offset: tick 1000 with offset -200 posts at 800 here.
        if (next == null || next.layoutId != event.layoutId) {
            layoutManager.changeLayoutTo(event.layoutId);
        } else {
            handler.postAtTime(layoutManager.startTask, event.tick + Xibo.syncClockOffset);
        }
    }

    /** The sync publisher started a widget: the same region here moves to it at that tick. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncWidgetStart(SyncWidgetStartEvent event) {
        Layout current = layoutManager.currentLayout;
        // Ignored unless the current layout is the publisher's. Each region with the matching id
        // changes to the sequence at the shifted tick.
        if (current != null && current.layoutId == event.layoutId) {
            for (Region region : current.regions) {
                if (event.regionId.equals(region.regionId)) {
                    region.changeToSequence(event.sequence, event.tick + Xibo.syncClockOffset);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartBeat(HeartBeatEvent heartBeat) {
        // Each heartbeat records its time. A heartbeat that finds no layout running starts the
        // next one.
        lastHeartBeat = new LocalDateTime();
        if (!layoutManager.isLayoutRunning()) {
            Logger.tag(TAG).error("Heartbeat: no layout is running, starting the next one");
            layoutManager.startNextLayout();
        }
    }

    /** A layout file was downloaded again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLayoutDownloaded(LayoutDownloadedEvent layout) {
        // The layout named by the event's value is removed from the layout manager.
        layoutManager.removeLayout(layout.value);
    }

    /**
     * Has no thread mode, so it runs on the thread that posted the event, and starts the XMDS
     * service.
     */
    @Subscribe
    public void onCollectNow(CollectNowEvent event) {
        player.startService(new Intent(player, XmdsService.class));
    }

    /** A downloaded update is ready: the install service takes it. */
    @Subscribe
    public void onUpdateReady(UpdateReadyEvent apk) {
        // The APK's location travels as the "apkLocation" extra.
        player.startService(new Intent(player, InstallService.class).putExtra("apkLocation", apk.value));
    }

    /** Sends a picture of the screen to the CMS. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenShot(ScreenShotEvent event) {
        // Draws the window's whole decor view, overlays included, into an ARGB_8888 bitmap of its
        // current size. The main-thread subscription is what allows the view to be drawn here.
        View screen = player.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        sendScreenShot(picture);
    }

    /** Sends an image shared to the player as its screenshot. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onExternalScreenShot(ExternalScreenShotEvent event) {
        Bitmap picture = BitmapFactory.decodeFile(event.path);
        if (picture != null) {
            sendScreenShot(picture);
        }
    }

    private void sendScreenShot(Bitmap picture) {
        // Both on-screen and shared pictures come through here. The task is given the shared
        // ErrorReporter as its lock and runs on that instance's xmdsExecutor.
        ScreenshotTask task = new ScreenshotTask(player.getApplicationContext(), picture);
        task.lock = ErrorReporter.instance;
        ErrorReporter.instance.xmdsExecutor.execute(task);
    }
}
