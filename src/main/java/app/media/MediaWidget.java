/*
 * Base for every playable widget in a region: it holds placement, timing, stats URLs and child
 * audio, and drives the play cycle that subclasses build on. create() picks a subclass from a type
 * string, init() fills placement and options, start() posts the durationTask on the widget's
 * handler and starts the first child audio, and stop() sends stats, cancels the timer and resets
 * children. Timers run through DurationElapsedTask, which expireAt() and setDuration() reschedule,
 * and views enter and leave the shared Scene through addViewToScene() and removeViewFromScene().
 */
package app.media;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Player;

import logging.Logger;

import tasks.DeferredTask;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;

import org.greenrobot.eventbus.EventBus;

import app.stats.LogEntry;

import adspace.StatsUploadTask;

import app.diagnostics.Bounds;
import app.diagnostics.Scene;
import app.diagnostics.LocationState;
import app.diagnostics.Region;

public abstract class MediaWidget {
    public int duration;
    public final ArrayList<String> endStatUrls = new ArrayList<>();
    public DateTime endDateTime;
    public long endTimeMillis = 0;
    /**
     * Uptime in milliseconds before which DurationElapsedTask will not expire the widget; 0 means
     * no such limit.
     */
    public long expireAtMillis = 0;
    public boolean expiredWithoutDelay = false;
    public int top = 0;
    public boolean recordStats = true;
    public Region region;
    public final Object playLock = new Object();
    public boolean ready = false;
    public Handler handler;
    public boolean ended = false;
    public int right = 0;
    public String mediaId;
    public int zOrder = 0;
    public String regionName;
    public MediaWidget parentMedia;
    public Player player;
    /**
     * Index of the child audio now playing; -1 means none started, and a value equal to the child
     * count means all have played.
     */
    public int childIndex = -1;
    public boolean preloadRequested = false;
    public final ArrayList<String> errorUrls = new ArrayList<>();
    public DeferredTask preloadTask = new DeferredTask(this, 12);
    public int left = 0;
    public ArrayList<AudioMedia> childMedia = new ArrayList<>();
    public Location location = null;
    /**
     * Extra milliseconds DurationElapsedTask waits, with the view already removed, before expiring
     * the widget.
     */
    public int expiryDelay = 0;
    /** For a widget's child audio: the uniqueId of the widget it plays with. */
    public int parentUniqueId;
    public Scene scene;
    public DurationElapsedTask durationTask = new DurationElapsedTask(this);
    /**
     * True only when createHandler() made the handler; stop() cancels the duration task only then.
     */
    public boolean usesHandler = false;
    public final Object durationLock = new Object();
    public LocalDateTime statStart;
    public boolean expiring = false;
    public boolean playing = false;
    public int regionId;
    public String mediaTag;
    public MediaOptions mediaOptions;
    public long startTimeMillis = 0;
    /**
     * Random value from 20 to 10019, used in log descriptions and view tags; two widgets can draw
     * the same value.
     */
    public final int uniqueId = new Random().nextInt(10000) + 20;
    public DateTime startDateTime;
    public final ArrayList<String> startUrls = new ArrayList<>();
    public String logTag = "XFA:Media";
    public boolean durationElapsed = false;

    /**
     * Maps a type string to a widget subclass; video types pick a different class depending on
     * AppSettings.supportsExoPlayer(). "videoin" only matches when InstallationState.isTpvDevice()
     * is true, and the last test is on sourcePath, not type. Anything else throws an undeclared
     * checked Exception.
     */
    public static MediaWidget create(String sourcePath, String type)
    {
        if (type.equals("image"))
        {
            return new ImageElement();
        }
        else if (type.equals("video"))
        {
            if (AppSettings.supportsExoPlayer())
            {
                return new FileMedia();
            }
            return new UriVideoWidget(1);
        }
        else if (type.equals("localvideo"))
        {
            if (AppSettings.supportsExoPlayer())
            {
                return new UriMedia(0);
            }
            return new UriVideoWidget(0);
        }
        else if (type.equals("hls"))
        {
            return new UriMedia(1);
        }
        else if (type.equals("text"))
        {
            return new TextWidget(0);
        }
        else if (type.equals("webpage"))
        {
            return new TextWidget(1);
        }
        else if (type.equals("flash"))
        {
            return new EmbeddedWidget(1);
        }
        else if (type.equals("ticker"))
        {
            return new TickerWidget();
        }
        else if (type.equals("embedded"))
        {
            return new EmbeddedWidget(0);
        }
        else if (type.equals("datasetview"))
        {
            return new DataSetViewWidget();
        }
        else if (type.equals("shellcommand"))
        {
            return new ShellCommandWidget();
        }
        else if (type.equals("audio"))
        {
            return new AudioMedia();
        }
        else if (type.equals("htmlpackage"))
        {
            return new HtmlPackageWidget();
        }
        else if ((type.equals("videoin")) && (InstallationState.isTpvDevice()))
        {
            return new VideoInWidget();
        }
        else if (sourcePath.equals("html"))
        {
            return new HtmlWidget();
        }
        throw sneakyThrow(new Exception("Unknown Type"));
    }

    /**
     * Fields are filled by argument position, whatever the parameter names: sourcePath goes to
     * mediaId, mediaId to mediaTag, type to zOrder, regionId to left, tag to top, width to right,
     * zOrder to duration, assetId to recordStats and left to mediaOptions.
     */
    public final void init(Region region, String sourcePath, String mediaId, int type, int regionId, int tag, int width, int zOrder, boolean assetId, MediaOptions left) {
        this.regionName = region.describe();
        this.regionId = region.layoutId;
        this.mediaId = sourcePath;
        this.mediaTag = mediaId;
        this.region = region;
        this.zOrder = type;
        this.left = regionId;
        this.top = tag;
        this.right = width;
        this.duration = zOrder;
        this.recordStats = assetId;
        this.mediaOptions = left;
    }

    public void markReady()
    {
        this.ready = true;
    }
    public final void setReady(boolean ready) {
        synchronized (this.playLock)
        {
            this.ready = ready;
        }
    }
    public final boolean isReady() {
        synchronized (this.playLock)
        {
            return this.ready;
        }
    }

    /**
     * The progress argument is in milliseconds already played; the remaining time is what the
     * durationTask waits.
     */
    public void start(int progress)
    {
        Logger.tag(this.logTag).debug("start: %s", getLogDescription());
        int remainingDuration;
        this.ended = false;
        this.durationElapsed = false;
        this.expiring = false;
        // The handler must exist before postDelayed below, and statStart set by sendStartStat() is
        // what stop() later checks before sending stats.
        createHandler();
        sendStartStat();
        // A zero duration is treated as 10 seconds.
        if (this.duration == 0) {
            this.duration = 10;
        }
        this.startTimeMillis = SystemClock.uptimeMillis();
        // For example duration 30 and progress 12000 leave 18000 ms; progress of 30000 or more
        // restarts the full 30000 ms.
        remainingDuration = this.duration * 1000 - progress;
        if (remainingDuration <= 0) {
            remainingDuration = this.duration * 1000;
        }
        this.endTimeMillis = (this.startTimeMillis + remainingDuration);
        Logger.tag(this.logTag).debug("start: %s, remainingDuration: %s, start: %s, end: %s", getLogDescription(), remainingDuration, this.startTimeMillis, this.endTimeMillis);
        this.handler.postDelayed(this.durationTask, remainingDuration);
        startChildAudio();
        // The location at start is kept only when start URLs exist and location stats have a fix,
        // so stop() can send it with the end location.
        if (this.startUrls.size() > 0) {
            boolean locationStatsAllowed;
            if (AppSettings.locationStats && LocationState.hasFix)
            {
                locationStatsAllowed = true;
            }
            else
            {
                locationStatsAllowed = false;
            }
            if (locationStatsAllowed)
            {
                this.location = LocationState.lastLocation;
            }
        }
    }

    /**
     * Reports the play to stats, cancels the duration timer, stops any playing child audio and
     * queues a requested preload. Stats go out only after a start set statStart, and clearing it
     * keeps a second stop() from sending them again.
     */
    public void stop() {
        Logger.tag(this.logTag).debug("stop: %s", getLogDescription());
        if (statStart != null && region != null && region.layout != null) {
            if (startUrls.size() > 0) {
                // Each start URL gets its own StatsUploadTask on the shared executor, carrying
                // both the current and the start-time location when location stats have a fix.
                for (String url : startUrls) {
                    StatsUploadTask task;
                    if (AppSettings.locationStats && LocationState.hasFix)
                    {
                        task = new StatsUploadTask(player.getApplicationContext(), url, statStart, new LocalDateTime(), LocationState.lastLocation, location);
                    }
                    else
                    {
                        task = new StatsUploadTask(player.getApplicationContext(), url, statStart, new LocalDateTime());
                    }
                    ErrorReporter.instance.xmdsExecutor.execute(task);
                }
            }
            statStart = null;
            app.schedule.Layout startEvent = new app.schedule.Layout("widget_end", this.recordStats);
            startEvent.name = "W" + getLogDescription();
            // The event's height field carries the schedule id and width the layout id.
            startEvent.height = region.layout.spec.scheduleId;
            startEvent.width = region.layout.layoutId;
            startEvent.path = mediaId;
            if (this.endStatUrls.size() > 0)
            {
                for (String endStat : endStatUrls) {
                    startEvent.tags.add(endStat);
                }
            }
            EventBus.getDefault().post(startEvent);
        }
        if (usesHandler && handler != null) {
            handler.removeCallbacks(durationTask);
        }
        if (this.childIndex > -1) {
            // After advanceChild() walks past the last child, childIndex equals the list size, so
            // there is nothing left to stop.
            if (this.childIndex < this.childMedia.size()) {
                MediaWidget childAudio = this.childMedia.get(this.childIndex);
                childAudio.setReady(false);
                childAudio.stop();
            }
            // The next play starts its child audio from the first child again.
            this.childIndex = -1;
        }
        this.playing = false;
        this.ended = false;
        if (preloadRequested) {
            Logger.tag(logTag).debug("stop: preload is requested, queuing preload.");
            preloadRequested = false;
            try {
                // The new Handler binds to the calling thread's looper, so this needs a thread
                // that has one; otherwise the failure is logged.
                new Handler().postDelayed(preloadTask, 500L);
            } catch (java.lang.Exception e) {
                Logger.tag(logTag).error("stop: queued preload failed.");
            }
        }
    }

    /**
     * Prepares the widget before it shows; the base only marks it ended, and subclasses prepare
     * their content.
     */
    public void preload() {
        ended = true;
    }

    /**
     * expireAtMillis is on the SystemClock.uptimeMillis() clock, which postAtTime also uses.
     * Example: at uptime 5000 a value of 8000 gives a delay of 3000 and the task is posted for
     * 8000; at 9000 it runs at once on the UI thread.
     */
    public final void expireAt(long expireAtMillis) {
        this.expireAtMillis = expireAtMillis;
        long delay = expireAtMillis - SystemClock.uptimeMillis();
        Logger.tag(this.logTag).debug("expireAt: expired after %s to make tick: %s", delay, expireAtMillis);
        if (delay <= 0) {
            // Setting expiring first makes DurationElapsedTask expire without a further
            // expiryDelay wait.
            expiring = true;
            player.runOnUiThread(durationTask);
        } else {
            handler.removeCallbacks(durationTask);
            expiring = true;
            handler.postAtTime(durationTask, expireAtMillis);
        }
    }

    public abstract boolean isAvailable();

    public abstract boolean hasContent();

    public abstract View getView();

    /**
     * Joins regionId, uniqueId and mediaTag with underscores, for example 7_1234_abc; the same tag
     * is set on the view whenever it enters or leaves the scene.
     */
    public final String getViewTag() {
        return regionId + "_" + uniqueId + "_" + mediaTag;
    }

    /**
     * Each error URL has its [ERRORCODE] placeholder replaced with 405 before upload.
     */
    public final void sendErrorUrls() {
        if (errorUrls.size() > 0) {
            for (String url : errorUrls) {
                StatsUploadTask task = new StatsUploadTask(player.getApplicationContext(),
                        url.replace("[ERRORCODE]", "405"),
                        new LocalDateTime());
                ErrorReporter.instance.xmdsExecutor.execute(task);
            }
        }
    }

    public final void startChildAudio() {
        if (childMedia.size() > 0) {
            try {
                // childIndex is -1 after stop(), so the pre-increment starts the first child; a
                // failure resets it so the next play starts from the first child again.
                MediaWidget childAudio = childMedia.get(++childIndex);
                childAudio.start(0);
            } catch (java.lang.Exception e) {
                ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), "Media - Start", "Unable to start child audio. E = " + e.getMessage()), true);
                childIndex = -1;
            }
        }
    }

    /**
     * Children are destroyed first, then options, children and references are dropped; later calls
     * that reach player, scene, region or handler find null.
     */
    public void destroy() {
        Logger.tag(logTag).debug("preDestroy: %s - %s", mediaId, mediaTag);
        setReady(false);
        if (mediaOptions != null) {
            mediaOptions.options.clear();
            mediaOptions.options = null;
        }
        if (childMedia != null) {
            for (AudioMedia child : childMedia) {
                child.destroy();
            }
            childMedia.clear();
            childMedia = null;
        }
        mediaOptions = null;
        region = null;
        player = null;
        scene = null;
        handler = null;
    }

    /**
     * Creates a handler only once, on the calling thread's looper; a handler set from outside is
     * kept and usesHandler stays false.
     */
    public final void createHandler() {
        if (handler == null) {
            handler = new Handler();
            usesHandler = true;
        }
    }

    /**
     * Without a region and layout, statStart is still recorded but no widget_start event is
     * posted.
     */
    public final void sendStartStat() {
        statStart = new LocalDateTime();
        if (region != null && region.layout != null) {
            app.schedule.Layout start = new app.schedule.Layout("widget_start", recordStats);
            start.name = "W" + getLogDescription();
            start.height = region.layout.spec.scheduleId;
            start.width = region.layout.layoutId;
            start.path = mediaId;
            EventBus.getDefault().post(start);
        } else {
            Logger.tag(logTag).debug("startStat: skipping stats as there is no region. Probably child audio.");
        }
    }

    /**
     * Needs scene set even when getView() returns null, since the log line reads the region count
     * first.
     */
    public final void removeViewFromScene() {
        Logger.tag("Scene").debug("removeViewFromScene: %s, children: %s", getLogDescription(), scene.getRegionCount());
        View viewInHierarchy = getView();
        if (viewInHierarchy != null) {
            viewInHierarchy.setTag(getViewTag());
            scene.view.removeView(viewInHierarchy);
        }
    }

    public final void addViewToScene() {
        Logger.tag("Scene").debug("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s",
                getLogDescription(),
                region.zIndex,
                region.unusedCount,
                region.viewStub == null ? region.unusedCount : region.container.view.indexOfChild(region.viewStub),
                scene.getRegionCount());
        View viewInHierarchy = getView();
        if (viewInHierarchy != null) {
            // While the scene holds fewer regions than region.unusedCount the view is appended;
            // otherwise it is inserted at index unusedCount. Example: with unusedCount 3 and 5
            // regions, the view goes in at index 3.
            if (scene.getRegionCount() < region.unusedCount) {
                viewInHierarchy.setTag(getViewTag());
                scene.view.addView(viewInHierarchy);
            } else {
                viewInHierarchy.setTag(getViewTag());
                scene.view.addView(viewInHierarchy, region.unusedCount);
            }
        } else {
            Logger.tag("Scene").error("addViewToScene: %s, view is null. Widget type is %s.", getLogDescription(), mediaTag);
        }
    }

    /**
     * Elapsed time is truncated to whole seconds: 10.9 s played and a new duration of 25 reposts
     * the task for 15000 ms; a duration already used up expires at once. Requires start() to have
     * created the handler.
     */
    public final void setDuration(int durationInSeconds) {
        long progress = (SystemClock.uptimeMillis() - startTimeMillis);
        progress = progress / 1000L;
        Logger.tag(logTag).debug("setDuration: %s. duration: %s, progress: %s", getLogDescription(), durationInSeconds, (int) progress);
        int remainingDuration = durationInSeconds - (int) progress;
        handler.removeCallbacks(durationTask);
        this.duration = durationInSeconds;
        if (remainingDuration <= 0) {
            expiring = true;
            player.runOnUiThread(durationTask);
        } else {
            handler.postDelayed(durationTask, remainingDuration * 1000L);
        }
    }

    public final String getParentWidgetId() {
        return mediaOptions.getOptionOrDefault("parentWidgetId", "");
    }

    public final String getLogDescription() {
        return new StringBuilder().append(regionName)
                .append(", mediaId: ")
                .append(mediaId)
                .append("(")
                .append(uniqueId)
                .append(")")
                .toString();
    }

    /**
     * Keeps the target size but moves the view one viewport away: N sets top to the viewport
     * height, S to its negative, W sets left to the viewport width, and any other direction or no
     * transIn animation sets left to minus the viewport width.
     */
    public final void positionOffScreen(Bounds targetBounds) {
        String transInDirection;
        int top = targetBounds.top;
        int left = targetBounds.left;
        int width = targetBounds.width;
        int height = targetBounds.height;
        transInDirection = mediaOptions.getOptionOrDefault("transInDirection", "");
        if (mediaOptions.hasAnimation("transIn")) {
            // 0 = north, 1 = south, 2 = west, anything else counts as east
            int i;
            // The hash switch is narrowed by equals; a string whose hash matches but whose text
            // does not falls through the later cases to -1.
            switch (transInDirection.hashCode()) {
                case 78:
                    if (transInDirection.equals("N")) {
                        i = 0;
                        break;
                    }
                case 83:
                    if (transInDirection.equals("S")) {
                        i = 1;
                        break;
                    }
                case 87:
                    if (transInDirection.equals("W")) {
                        i = 2;
                        break;
                    }
                default:
                    i = -1;
                    break;
            }
            switch (i) {
                case 0:
                    top = region.layout.viewport.height;
                    break;
                case 1:
                    top = region.layout.viewport.height * -1;
                    break;
                case 2:
                    left = region.layout.viewport.width;
                    break;
                default:
                    left = region.layout.viewport.width * -1;
                    break;
            }
        } else {
            left = region.layout.viewport.width * -1;
        }
        getView().setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
        Logger.tag(logTag).debug("positionOffScreen: %s, w=%s, h=%s, l=%s, t=%s", getLogDescription(), width, height, left, top);
    }

    public final void addErrorUrls(ArrayList<String> errorUrls) {
        this.errorUrls.addAll(errorUrls);
    }

    public final void addStartUrls(ArrayList<String> startUrls) {
        this.startUrls.addAll(startUrls);
    }

    public final void addEndStatUrl(String url) {
        endStatUrls.add(url);
    }

    /**
     * Stops the child at childIndex and starts the next one; once the index passes the last child
     * nothing starts, and stop() on the parent then finds nothing to stop.
     */
    public static void advanceChild(MediaWidget media) {
        if (media.childMedia != null) {
            if (media.childMedia.size() != 0) {
                media.childMedia.get(media.childIndex).stop();
                media.childIndex = media.childIndex + 1;
                if (media.childIndex < media.childMedia.size()) {
                    media.childMedia.get(media.childIndex).start(0);
                }
            }
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
