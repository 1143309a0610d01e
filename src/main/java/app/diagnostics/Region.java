/*
 * Plays one rectangular area of a layout as an ordered list of widgets, one after another.
 * setRegionBasics or setRegionData sets geometry and options first, and setRegionData builds
 * mediaList from XML nodes through processNode, choosing one member per cycle group from counters
 * kept in FileCache. startNext moves the index, or takes a jump requested by changeToSequence, and
 * starts the widget through startMedia. When a widget ends, mediaExpired decides whether the
 * region has expired and then switches at once through switchMedia or after an exit animation
 * through stopWithTransition, while stop and regionExit end the region and notify the Layout.
 * These methods share sequence, pendingSequence, navigatedMedia and stoppingMedia and reset them
 * in a fixed order, and destroy drops the lists and options so no other method can run afterwards.
 */
package app.diagnostics;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewStub;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Random;

import lombok.SneakyThrows;

import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import actions.LayoutAction;
import org.joda.time.DateTimeUtils;
import errors.PlayerException;
import org.greenrobot.eventbus.EventBus;
import logging.Logger;
import app.media.AudioMedia;
import app.media.DelayedStartTask;
import app.media.MediaAction;
import app.media.MediaOptions;
import app.media.MediaWidget;
import app.schedule.RegionMediaSwitchedEvent;
import app.schedule.WidgetStartEvent;
import app.stats.LogEntry;
import app.util.AppHelpers;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import xmds.AppSettings;
import xmds.ErrorReporter;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

public final class Region {

    /**
     * A jump target in mediaList, or -1 for none; changeToSequence sets it, startNext uses it once
     * and puts it back to -1, and mediaExpired will not expire the region while it is set.
     */
    public int pendingSequence = -1;
    /**
     * Playback order: ordinary widgets in node order, one chosen member for each cycle group, and
     * possibly a clone of the only widget in a looping region.
     */
    public ArrayList<MediaWidget> mediaList;
    /**
     * Length in milliseconds of the last exit animation built by stop or stopWithTransition; stop
     * adds 200 ms to it before running stopTask.
     */
    public long transitionDuration = 0;
    /**
     * Set by addMedia and setRegionData; setRegionData sets it before appending a loop clone, so a
     * looping single-widget region still reports 1.
     */
    public int mediaCount;
    public String layoutName;
    public MediaOptions options;
    public int left = 0;
    public Player player;
    public boolean ready = false;
    public final ArrayList<LayoutAction> actions;
    public int unusedCount = 0;
    /**
     * preLoadNext does nothing unless this is set or it is forced; regionExit stops the current
     * widget only when it is set, then clears it.
     */
    public Boolean preLoadEnabled = false;
    public final Scene container;
    public String regionId;
    public int layoutId;
    /**
     * A widget shown by navigation; while set, currentMedia returns it instead of
     * mediaList[sequence] and mediaExpired skips its expiry checks.
     */
    public MediaWidget navigatedMedia;
    /**
     * The outgoing widget; it stays set while its exit animation or gapless handover is running,
     * and stop uses it to lengthen its delay.
     */
    public MediaWidget stoppingMedia;
    public Layout layout;
    /**
     * Index of the current widget in mediaList; -1 before the first start, so startNext's
     * increment lands on 0.
     */
    public int sequence = -1;
    public Boolean expired = false;
    /**
     * When true, the first widget start posts a WidgetStartEvent so other displays can start at
     * the same tick.
     */
    public Boolean syncEnabled = false;
    public int width = 0;
    public int top = 0;
    public int height = 0;
    public int zIndex = 1;
    public ViewStub viewStub;
    /**
     * Only incremented while syncEnabled is true, because of the short-circuit in startMedia, so
     * only the first synced start posts an event.
     */
    public int startCount = 0;
    /** Set while the region is on screen. */
    public boolean showing = false;
    /** The drawer holds widgets that actions show in other regions. */
    public boolean isDrawer = false;
    /** How long a region's end may wait for its widgets, in milliseconds. */
    public int expiryDelay = 0;

    /**
     * Creates empty widget and action lists; geometry and options stay unset until setRegionBasics
     * or setRegionData, and options must be set before destroy, mediaExpired or stop run.
     */
    public Region(Player _player, Scene manager2) {

        mediaList = new ArrayList<>();
        actions = new ArrayList<>();
        player = _player;
        container = manager2;
    }

    /**
     * Requests a jump to a widget index by recording it in pendingSequence and expiring the
     * current widget at the given tick; startNext later takes the recorded index instead of the
     * next one.
     */
    public final void changeToSequence(final int sequence, long currentTimestamp) {

        Logger.tag("XFA:Region").info("changeToSequence: %s. Sequence: %s, tick: %s", describe(), sequence, currentTimestamp);
        if (!expired) {
            // Widgets from the target index onward have expiredWithoutDelay cleared; this reset is
            // skipped once the region has expired.
            for (int i = sequence; i < mediaList.size(); i++) {
                mediaList.get(i).expiredWithoutDelay = false;
            }

            // Already on the first widget and asked for it, so nothing is recorded and the running
            // widget keeps playing.
            if (this.sequence == 0 && sequence == 0) {
                return;
            }
        } else {
            Logger.tag("XFA:Region").debug("changeToSequence: sequence is " + sequence + ", region already expired.");
        }

        pendingSequence = sequence;
        // Preloads the target only when it differs from the widget on screen; preLoadNext itself
        // returns unless preloading is enabled.
        if (this.sequence != pendingSequence) {
            preLoadNext(pendingSequence, false);
        }

        try {
            currentMedia().expireAt(currentTimestamp);
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 1, "XFA:Region", "changeToSequence: Exception expiring media: " + e.getMessage()), true);
            // A failed expiry cancels the jump, so a later startNext advances normally instead of
            // jumping.
            pendingSequence = -1;
        }
    }

    /**
     * Destroys every widget, logging and skipping any that throw, then removes the view stub and
     * drops the region's references and options.
     */
    public final void destroy() {
        if (mediaList != null) {
            for (MediaWidget widget : mediaList) {
                try {
                    widget.destroy();
                } catch (Exception e) {
                    Logger.tag("XFA:Region").error("destroy: %s. Unable to Destroy Media, this is odd.", describe(), e.getMessage());
                }
            }
            mediaList.clear();
        } else {
            Logger.tag("XFA:Region").info("stop: %s. Media null, this is odd.", describe());
        }

        actions.clear();
        try {
            Logger.tag("Scene").info("destroy: removeViewStub: %s, children: %s", describe(), container.getRegionCount());
            if (viewStub != null) {
                viewStub.setTag(layoutId + "_stub");
                container.view.removeView(viewStub);
                viewStub = null;
            }
        } catch (Exception ignored) {
        }

        player = null;
        regionId = null;
        layout = null;
        mediaList = null;
        navigatedMedia = null;
        stoppingMedia = null;
        mediaCount = 0;
        options.options.clear();
        options.options = null;
        options = null;
    }

    /**
     * A navigated widget takes precedence; otherwise indexing with sequence -1, or past the end,
     * makes ArrayList.get throw, which callers such as changeToSequence and startNext catch.
     */
    public final MediaWidget currentMedia() {
        if (navigatedMedia != null) {
            return navigatedMedia;
        }

        return mediaList.get(sequence);
    }

    public final Bounds getBounds() {
        return new Bounds(left, top, width, height);
    }

    /**
     * Compares the id as text, so 42 matches a widget whose mediaId is "42"; generated ids
     * starting with "x" never match, and the first match wins, or null when there is none.
     */
    public final MediaWidget findMediaById(int mediaId) {
        for (MediaWidget widget : mediaList) {
            if (widget.mediaId.equals(mediaId + "")) {
                return widget;
            }
        }

        return null;
    }

    /**
     * A widget that is still not ready after markReady is destroyed and never added or counted.
     */
    public final void addMedia(MediaWidget widget) {

        widget.markReady();
        if (!widget.isReady()) {
            widget.destroy();
            return;
        }

        mediaList.add(widget);
        mediaCount++;
    }

    public final String describe() {
        return layoutName + ", regionId: " + regionId;
    }

    /**
     * Called when the current widget ends; synchronized so two endings can't change sequence and
     * expired at once.
     */
    public final synchronized void mediaExpired() {

        if (navigatedMedia == null) {

            Logger.tag("XFA:Region").info("mediaExpired: %s, sequence is %s", describe(), sequence);
            // A single widget without the loop option expires the region and returns without
            // switching, so that widget stays on screen.
            if (mediaCount == 1 && !options.getOptionOrDefault("loop", "0").equals("1")) {
                expired = true;
                layout.onRegionExpired(regionId);
                return;

            } else if (sequence + 2 > mediaCount && pendingSequence == -1) {
                Logger.tag("XFA:Region").info("mediaExpired: %s, this Region has expired.", describe());
                expired = true;

                if (layout.onRegionExpired(regionId)) {
                    Logger.tag("XFA:Region").info("mediaExpired: %s, the whole Layout has expired, doing nothing.", describe());
                    return;
                }

                // The region is expired but the layout is still running, so control falls through
                // and switches to the next widget, wrapping back to the start.
                Logger.tag("XFA:Region").info("mediaExpired: %s, the Layout has not expired, will continue.", describe());
            }
        } else {
            Logger.tag("XFA:Region").info("mediaExpired: %s, navigated widgetId: %s", describe(), navigatedMedia.mediaId);
        }

        stoppingMedia = currentMedia();
        // An exit animation is used only when the widget has content and defines a transOut
        // animation.
        Boolean transitionRequired = stoppingMedia.hasContent() && stoppingMedia.mediaOptions.hasAnimation("transOut");
        if (!transitionRequired) {
            try {
                // In gapless mode the outgoing widget is kept marked as playing and handed to a
                // MediaAction that runs 300 ms later, so switchMedia's playing check leaves it on
                // screen while the next one starts.
                if (shouldUseGapLess()) {
                    stoppingMedia.playing = true;
                    new Handler().postDelayed(new MediaAction(stoppingMedia, 1), 300);
                }
                switchMedia();
            } catch (Exception e) {
                Logger.tag("XFA:Region").error("Exception calling stop. e = %s", e.getMessage());
            }
        } else {
            stopWithTransition();
        }
    }

    /** Showing the region starts its first widget. */
    public final void setVisible(boolean visible) {
        this.showing = visible;
        if (visible) {
            startNext(false);
        }
    }

    /** Prepares a widget from the drawer to be shown in this region. */
    public final void loadWidget(MediaWidget widget) {
        widget.preload();
    }

    /**
     * The view stub work is posted to the UI thread, since views may only be changed there.
     */
    public final void preLoad() {
        Logger.tag("XFA:Region").info("preLoad: %s", describe());
        player.runOnUiThread(new ViewStubRunnable(this, 1));
    }

    /**
     * Preloads the widget at a given index; an index past the end wraps to 0, so with 3 widgets,
     * index 3 preloads widget 0.
     */
    public final void preLoadNext(int sequence, boolean force) {

        try {
            Logger.tag("XFA:Region").info("preLoadNext: %s, sequence = %s. force = %s", describe(), sequence, force);
            if (!preLoadEnabled && !force) {
                return;
            }

            if (sequence + 1 > mediaList.size()) {
                sequence = 0;
            }

            // Only ready widgets are preloaded; any exception, such as an empty list making get(0)
            // throw, is logged and swallowed.
            if (mediaList.get(sequence).isReady()) {
                mediaList.get(sequence).preload();
            } else {
                Logger.tag("XFA:Region").info("preLoadNext: %s, media not initialised.", describe());
            }

        } catch (Exception e) {
            Logger.tag("XFA:Region").error("preLoadNext: %s, exception pre-loading media: %s", describe(), e.getMessage());
        }
    }

    /**
     * Builds a widget from the node at index order; returns null for non-element nodes, unknown
     * widget types, dates outside the window, or widgets that fail markReady, and with clone set
     * it skips adding actions.
     */
    public final MediaWidget processNode(NodeList regionNodes, int layoutWidth, int layoutHeight, int order, boolean clone) {

        Node node = regionNodes.item(order);
        MediaWidget widget;
        if (node instanceof Element) {
            Element mediaNode = (Element) node;
            NodeList audioMediaNodes, rawSettings, mediaOptions;
            String id, mediaType, type, duration;

            mediaType = mediaNode.getAttribute("type");
            type = mediaNode.getAttribute("render");
            id = mediaNode.getAttribute("id");
            duration = mediaNode.getAttribute("duration");
            // A missing or non-numeric duration attribute makes parseInt throw out of this method.
            int durationInt = Integer.parseInt(duration);

            // A node without an id gets a random id beginning with "x", which findMediaById can
            // never match.
            if (Strings.isNullOrEmpty(id)) {
                Random r = new Random();
                id = "x" + r.nextLong();
            }

            // Stats are recorded unless enableStat is "0", and never for the layout file named
            // "0.xlf".
            boolean recordStats = !mediaNode.hasAttribute("enableStat") || !mediaNode.getAttribute("enableStat").equals("0");
            recordStats = !layout.fileName.equals("0.xlf") && recordStats;

            // Each media node must contain options and raw elements, because item(0) is used
            // directly.
            mediaOptions = mediaNode.getElementsByTagName("options").item(0).getChildNodes();
            rawSettings = mediaNode.getElementsByTagName("raw").item(0).getChildNodes();
            MediaOptions mediaOpts = new MediaOptions();

            for (int i = 0; i < mediaOptions.getLength(); i++) {
                Node optionBase = mediaOptions.item(i);
                if (!(optionBase instanceof Element)) {
                    continue;
                }

                Element option = (Element) optionBase;

                mediaOpts.setOption(option.getTagName(), option.getTextContent());
            }

            // Raw settings are read into the same option set in the same way, after the options
            // element.
            for (int i = 0; i < rawSettings.getLength(); i++) {
                Node optionBase = rawSettings.item(i);
                if (!(optionBase instanceof Element)) {
                    continue;
                }

                Element option = (Element) optionBase;

                mediaOpts.setOption(option.getTagName(), option.getTextContent());
            }

            // Layout-wide values are copied into every widget's options next to its own settings.
            mediaOpts.setOption("scaleFactor", layout.scale + "");
            mediaOpts.setOption("background-color", layout.backgroundColour);
            mediaOpts.setOption("background-image", layout.backgroundImage);
            mediaOpts.setOption("originalWidth", layoutWidth + "");
            mediaOpts.setOption("originalHeight", layoutHeight + "");
            mediaOpts.setOption("cyclePlayback", mediaNode.getAttribute("cyclePlayback"));
            mediaOpts.setOption("isRandom", mediaNode.getAttribute("isRandom"));
            mediaOpts.setOption("playCount", mediaNode.getAttribute("playCount"));
            mediaOpts.setOption("parentWidgetId", mediaNode.getAttribute("parentWidgetId"));

            if (mediaNode.hasAttribute("fileId")) {
                mediaOpts.setOption("fileId", mediaNode.getAttribute("fileId"));
            }

            audioMediaNodes = mediaNode.getElementsByTagName("audio");

            ArrayList<MediaOptions> audioWidgetOpts = new ArrayList<>();

            // Only the first audio element is read; each of its child elements becomes one audio
            // option set with duration "0".
            if (audioMediaNodes.getLength() > 0) {
                audioMediaNodes = audioMediaNodes.item(0).getChildNodes();
                for (int i = 0; i < audioMediaNodes.getLength(); i++) {
                    Node audioNode = audioMediaNodes.item(i);
                    if (!(audioNode instanceof Element))
                        continue;

                    Element audioMediaNode = (Element) audioNode;

                    MediaOptions audioMediaOpts = new MediaOptions();
                    audioMediaOpts.setOption("duration", "0");
                    audioMediaOpts.setOption("loop", audioMediaNode.getAttribute("loop"));
                    audioMediaOpts.setOption("volume", audioMediaNode.getAttribute("volume"));
                    audioMediaOpts.setOption("uri", audioMediaNode.getTextContent());

                    audioWidgetOpts.add(audioMediaOpts);
                }
            }

            try {
                widget = MediaWidget.create(type, mediaType);
            } catch (Exception e) {
                Logger.tag("XFA:Region").debug("processNode: cannot initialise widget. e: %s", e.getMessage());
                return null;
            }

            widget.player = player;
            widget.scene = container;

            widget.init(this, id, mediaType, width, height, left, top, durationInt, recordStats, mediaOpts);

            // fromDt and toDt are parsed as "yyyy-MM-dd HH:mm:ss"; a parse failure is reported and
            // that bound is left as it was before parsing.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            if (mediaNode.hasAttribute("fromDt")) {
                try {
                    widget.startDateTime = dtf.parseDateTime(mediaNode.getAttribute("fromDt"));
                } catch (Exception e) {
                    ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 1, "XFA:Region", "setRegionData: Unable to parse fromDt: " + e.getMessage()), true);
                }
            }

            if (mediaNode.hasAttribute("toDt")) {
                try {
                    widget.endDateTime = dtf.parseDateTime(mediaNode.getAttribute("toDt"));
                } catch (Exception e) {
                    ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 1, "XFA:Region", "setRegionData: Unable to parse toDt: " + e.getMessage()), true);
                }
            }

            DateTime ts = new DateTime();
            // A missing bound is replaced by ten years before or after now, so it never excludes
            // the widget.
            DateTime startDt = widget.startDateTime == null ? ts.minusYears(10) : widget.startDateTime;
            DateTime endDt = widget.endDateTime == null ? ts.plusYears(10) : widget.endDateTime;

            // The widget plays only if now is strictly after its start and before its end; a
            // fromDt equal to the current millisecond is skipped.
            if (!(ts.getMillis() > DateTimeUtils.getInstantMillis(startDt)) || !ts.isBefore(endDt)) {
                ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 2, "XFA:Region", "setRegionData: media " + id + " not in date, skipping."), true);
                return null;
            }

            // Clones skip action parsing so the same actions are not added to the region twice.
            if (!clone) {
                try {
                    actions.addAll(LayoutAction.parseForRegion(AppHelpers.actionsOf(mediaNode), left, top, width, height, ready));
                } catch (Exception e) {
                    Logger.tag("XFA:Region").debug("processNode: failed to parse actions. e = %s", e.getMessage());
                }
            }

            // Audio children are attached only after the parent is ready; each has zero geometry,
            // no region and no stats, and any that fail markReady are logged and dropped.
            widget.markReady();
            if (widget.isReady()) {

                for (int i = 0; i < audioWidgetOpts.size(); i++) {

                    AudioMedia widgetAudio = new AudioMedia();
                    Player player = this.player;
                    Scene displayManager2 = this.container;
                    widgetAudio.player = player;
                    widgetAudio.scene = displayManager2;

                    MediaOptions audioMediaOpts = audioWidgetOpts.get(i);
                    widgetAudio.parentMedia = widget;
                    widgetAudio.regionName = widget.getLogDescription();
                    widgetAudio.parentUniqueId = widget.uniqueId;
                    widgetAudio.mediaTag = "audio";
                    widgetAudio.region = null;
                    widgetAudio.zOrder = 0;
                    // The chained assignment sets left, top, right and duration all to 0.
                    widgetAudio.left = widgetAudio.top = widgetAudio.right = widgetAudio.duration = 0;
                    widgetAudio.recordStats = false;
                    widgetAudio.mediaOptions = audioMediaOpts;
                    widgetAudio.markReady();

                    if (widgetAudio.isReady()) {
                        widget.childMedia.add(widgetAudio);
                    } else {
                        Logger.tag("XFA:Region").debug("processNode: %s. Child Audio Media not initialised.", describe());
                    }
                }

                audioWidgetOpts.clear();
                return widget;
            } else {
                Logger.tag("XFA:Region").debug("processNode: %s. Media will not initialise.", describe());
                widget.destroy();
            }
        }
        return null;
    }

    /**
     * Ends the region: stops the current widget when preloading is enabled, destroys all widgets,
     * clears preloading and showing, then exits the layout unless it has already exited; every
     * exception is logged.
     */
    public final void regionExit() {

        try {
            if (preLoadEnabled) {
                try {
                    currentMedia().stop();
                } catch (Exception e) {
                    Logger.tag("XFA:Region").debug("regionExit: %s. Exception stopping media in region exit at sequence %s. e = %s", describe(), sequence, e.getMessage());
                }
            }

            if (mediaList != null) {
                for (MediaWidget widget : mediaList) {
                    try {
                        widget.destroy();
                    } catch (Exception e) {
                        Logger.tag("XFA:Region").debug("regionExit: %s. Exception cleaning up media, e =  %s", describe(), e.getMessage());
                    }
                }
                mediaList.clear();
            }

            preLoadEnabled = false;
            showing = false;

            Logger.tag("XFA:Region").info("regionExit: %s", describe());
            Layout layout = this.layout;
            // The check and exit run under the layout's lock, so when several regions exit
            // together only the first calls exit.
            synchronized (layout) {
                Logger.tag("XFA:Layout").info("notifyRegionExited: %s", layout.describeInstance());
                if (!layout.isExited()) {
                    layout.exit();
                }
            }
        }
        catch (Exception e) {
            Logger.tag("XFA:Region").debug("regionExit: %s, error: %s", describe(), e.getMessage());
        }
    }

    /**
     * Sets geometry and an empty option set without loading any widgets; syncEnabled is left
     * unchanged.
     */
    public final void setRegionBasics(Layout newLayout, String newRegionId, int width, int height, int left, int top, int zIndex) {

        layoutName = newLayout.describeInstance();
        layoutId = newLayout.instanceId;
        regionId = newRegionId;
        layout = newLayout;

        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.zIndex = zIndex;
        this.options = new MediaOptions();
    }

    /**
     * Sets geometry and region options, then fills mediaList from the media nodes, resolving cycle
     * groups and cloning the only widget of a looping region.
     */
    public final void setRegionData(Layout newLayout, String _regionId, int width, int height, int left, int top, int zIndex, NodeList mediaNodes, NodeList regionOptions, int layoutWidth, int layoutHeight) {

        layoutName = newLayout.describeInstance();
        layoutId = newLayout.instanceId;
        regionId = _regionId;
        layout = newLayout;

        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.zIndex = zIndex;
        // Sync is turned on whenever the layout spec has a non-empty targetUrl.
        syncEnabled = !Strings.isNullOrEmpty(newLayout.spec.targetUrl);

        if (regionOptions.getLength() > 0) {
            MediaOptions opts = new MediaOptions();
            for (int i = 0; i < regionOptions.getLength(); i++) {
                NodeList optionList = regionOptions.item(i).getChildNodes();
                for (int j = 0; j < optionList.getLength(); j++) {
                    Node baseNode = optionList.item(j);
                    if (!(baseNode instanceof Element))
                        continue;

                    Element optionNode = (Element) baseNode;

                    // Only options whose grandparent element is named "region" are kept, so option
                    // elements nested under a widget are ignored.
                    if (optionNode.getParentNode().getParentNode().getNodeName().equals("region")) {
                        opts.setOption(optionNode.getTagName(), optionNode.getTextContent());
                    }
                }
            }

            options = opts;
        } else {
            options = new MediaOptions();
        }

        // "flat" holds ordinary widgets plus the first member of each cycle group as a
        // placeholder; each parentWidgetId key holds every member of that group in node order.
        Hashtable<String, ArrayList<MediaWidget>> groupedMedia = new Hashtable<>();

        groupedMedia.put("flat", new ArrayList<>());
        for (int i = 0; i < mediaNodes.getLength(); i++) {
            MediaWidget widget = processNode(mediaNodes, layoutWidth, layoutHeight, i, false);
            if (widget != null) {
                if (widget.mediaOptions.getBoolOption("cyclePlayback")) {
                    if (!groupedMedia.containsKey(widget.getParentWidgetId())) {
                        groupedMedia.put(widget.getParentWidgetId(), new ArrayList<>());
                        Objects.requireNonNull(groupedMedia.get("flat")).add(widget);
                    }

                    Objects.requireNonNull(groupedMedia.get(widget.getParentWidgetId())).add(widget);
                } else {
                    Objects.requireNonNull(groupedMedia.get("flat")).add(widget);
                }
            }
        }

        // Second pass: each placeholder is replaced by one member of its group, and other widgets
        // are copied as they are.
        for (MediaWidget widget : Objects.requireNonNull(groupedMedia.get("flat"))) {
            if (widget.mediaOptions.getBoolOption("cyclePlayback")) {
                // counts holds the last member index played for each parent id and sizes how many
                // times it has been played in a row; both are kept in FileCache rather than in the
                // region.
                FileCache store = FileCache.getInstance(player.getApplicationContext());

                int counter = -1;
                if (store.counts.containsKey(widget.getParentWidgetId())) {
                    counter = store.counts.get(widget.getParentWidgetId());
                }

                // Repeat the current widget of the cycle until its play count is reached, then move on
                boolean appendNew = counter <= -1 || widget.mediaOptions.getIntOption(0, "playCount") <= 1;
                if (!appendNew) {
                    int size = 0;
                    if (store.sizes.containsKey(widget.getParentWidgetId())) {
                        size = store.sizes.get(widget.getParentWidgetId());
                    }

                    // Example with playCount 2: counter 0 and size 1 re-add member 0; next time
                    // size 2 >= 2 chooses a new member.
                    appendNew = size >= widget.mediaOptions.getIntOption(0, "playCount");
                    if (!appendNew) {
                        mediaList.add(Objects.requireNonNull(groupedMedia.get(widget.getParentWidgetId())).get(counter));
                    }
                }

                if (appendNew) {
                    int tmp = Objects.requireNonNull(groupedMedia.get(widget.getParentWidgetId())).size();
                    // A random choice may pick the same member again; otherwise the index steps
                    // forward and wraps, so a missing counter (-1) starts at member 0.
                    if (widget.mediaOptions.getBoolOption("isRandom")) {
                        counter = new Random().nextInt(tmp);
                    } else {
                        ++counter;
                        if (counter >= tmp) {
                            counter = 0;
                        }
                    }

                    mediaList.add(Objects.requireNonNull(groupedMedia.get(widget.getParentWidgetId())).get(counter));

                    if (store.counts.containsKey(widget.getParentWidgetId())) {
                        store.counts.remove(widget.getParentWidgetId());
                    }

                    store.counts.put(widget.getParentWidgetId(), counter);

                    if (store.sizes.containsKey(widget.getParentWidgetId())) {
                        store.sizes.remove(widget.getParentWidgetId());
                    }

                    // A new choice resets its tally to 0, and the increment below makes it 1.
                    store.sizes.put(widget.getParentWidgetId(), 0);
                }

                int count = 0;
                if (store.sizes.containsKey(widget.getParentWidgetId())) {
                    count = store.sizes.get(widget.getParentWidgetId());
                    store.sizes.remove(widget.getParentWidgetId());
                }

                // Every build adds one to the tally of the member just chosen.
                store.sizes.put(widget.getParentWidgetId(), count + 1);
            } else {
                mediaList.add(widget);
            }
        }

        mediaCount = mediaList.size();

        // A looping region with a single widget gets a second copy of that widget's node, so there
        // is always another widget to switch to.
        if (mediaCount == 1 && options.getOptionOrDefault("loop", "0").equals("1")) {
            Logger.tag("XFA:Region").debug("set_regionData: %s, Region Loop is enabled and only 1 node is present. Cloning it.", describe());
            // Finds the node whose id matches the single widget; for nodes [a, b, c] with b in the
            // list it stops at 1, and with no match it stops at the last node.
            int node = 0;
            while (node < mediaNodes.getLength() - 1 && !((Element) mediaNodes.item(node)).getAttribute("id").equals(mediaList.get(0).mediaId)) {
                node++;
            }
            mediaList.add(processNode(mediaNodes, layoutWidth, layoutHeight, node, true));
        }
    }

    /**
     * Decides whether the outgoing widget should stay on screen while the next one starts, which
     * is never for a navigated widget; any exception, such as an empty list, yields true.
     */
    public final boolean shouldUseGapLess() {

        if (navigatedMedia != null) {
            return false;
        }

        try {
            MediaWidget nextMedia;
            // The next index wraps to 0, so the last widget is followed by the first.
            int tmpSequence = sequence + 1;
            if (tmpSequence >= mediaList.size()) {
                tmpSequence = 0;
            }
            nextMedia = mediaList.get(tmpSequence);

            if (nextMedia.mediaTag.equals("video") && !AppSettings.isGaplessVideoEnabled()) {
                return false;
            }

            // Gapless is used when the next widget has a transIn animation or is a video or image;
            // video counts only when gapless video is enabled in the settings.
            return nextMedia.mediaOptions.hasAnimation("transIn") || nextMedia.mediaTag.equals("video") || nextMedia.mediaTag.equals("image");
        }
        catch (Exception e) {
            Logger.tag("XFA:Region").info("shouldUseGapLess: defaulting true, e = " + e.getMessage());
            return true;
        }
    }

    /**
     * Starts a widget, and on the first start of a synced region also posts a WidgetStartEvent
     * with the start tick.
     */
    public final void startMedia(MediaWidget widget) {

        if (syncEnabled && startCount++ == 0) {
            long delay = 0;

            // A region that has expired, or starts somewhere other than index 0, waits 1500 ms so
            // other displays can start at the posted tick.
            if (expired || sequence != 0) {
                Date ts = Xibo.lastActivityTime;
                delay = 1500;
            }

            long startTick = SystemClock.uptimeMillis() + delay;
            Logger.tag("XFA:Region").info("startNext: start at %s %s", SystemClock.uptimeMillis(), startCount == 1 ? " we will delay " + delay : "we won't delay");

            try {
                EventBus.getDefault().post(new WidgetStartEvent(layout.spec.targetUrl, layout.spec.scheduleId, layout.layoutId, regionId, sequence, startTick));
            } catch (NumberFormatException e) {
                ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 2, "XFA:Region", "Cant sync event with a string based mediaId"), true);
            }

            // The delayed start runs on the widget's own handler through a DelayedStartTask; with
            // no delay the widget starts at once.
            if (delay > 0) {
                widget.createHandler();
                widget.handler.postDelayed(new DelayedStartTask(widget), delay);
            } else {
                widget.start(0);
            }
        } else {
            widget.start(0);
        }
    }

    /**
     * SneakyThrows lets the checked PlayerException leave this method without a throws clause.
     */
    @SneakyThrows
    public final void startNext(boolean loopingForever) {

        int count = 0;
        boolean started = false;
        while (!started) {
            // Advances and wraps: from sequence 2 in a 3-widget list, 3+1 > 3 gives 0.
            if (++sequence + 1 > mediaList.size()) {
                sequence = 0;
            }

            // A requested jump overrides the normal step and is used only once.
            if (pendingSequence != -1) {
                sequence = pendingSequence;
                pendingSequence = -1;
            }

            try {
                MediaWidget toStart = null;
                try {
                    toStart = currentMedia();
                    startMedia(toStart);
                    count++;
                    started = true;
                } catch (Exception e) {
                    Logger.tag("XFA:Region").warn("startNext: %s, Exception starting media: %s", describe(), e.getMessage());
                    if (toStart != null) {
                        try {
                            toStart.destroy();
                        } catch (Exception ignored) {}
                    }

                    // Each failure adds 1 to count, or 2 when the list has one widget or none, so
                    // a single failing widget stops the loop at once.
                    if (mediaList.size() <= 1) {
                        count++;
                    }

                    count++;
                }
            }
            finally {
            }

            // With 3 widgets that all fail, count reaches 4 after four attempts and the loop
            // stops; after a success the loop ends because started is true.
            if (count <= mediaList.size()) {
                continue;
            }

            if (loopingForever) {
                throw new PlayerException("Region failed to start after " + count + " attempts");
            }

            expired = true;
            layout.onRegionExpired(regionId);
            return;
        }
    }

    /**
     * Ends the region, after its exit animation when one is defined and not forced; the region's
     * transitionType takes precedence over the widget's transOut.
     */
    public final void stop(boolean forcing) {

        MediaWidget widget = currentMedia();
        Boolean transitionRequired = false;

        if (options.hasAnimation("transitionType")) {
            transitionRequired = true;
        }
        else if (widget.mediaOptions != null && widget.mediaOptions.hasAnimation("transOut")) {
            transitionRequired = true;
        }

        // No animation is run when forcing, when there is none, when the widget has no content, or
        // when another widget is still stopping.
        if (forcing || !transitionRequired || !widget.hasContent() || stoppingMedia != null) {
            // With no running exit animation, a forced stop, or a video without gapless video,
            // exits at once; anything else exits through stopTask 200 ms later.
            if (stoppingMedia == null || transitionDuration <= 0) {
                if (forcing || (widget.mediaTag.equals("video") && !AppSettings.isGaplessVideoEnabled())) {
                    regionExit();
                    return;
                }

                new Handler().postDelayed(stopTask, 200);
            } else {
                // Waits for the running exit animation to end; with transitionDuration 1000 the
                // stop runs after 1200 ms.
                new Handler().postDelayed(stopTask, transitionDuration + 200);
            }

            return;
        }

        AnimatorSet transition;
        if (options.hasAnimation("transitionType")) {
            transition = options.createAnimation(layout.viewport, widget.getView(), null, "transitionType", "transitionDuration", "transitionDirection");
        } else {
            transition = currentMedia().mediaOptions.createAnimation(layout.viewport, widget.getView(), null, "transOut", "transOutDuration", "transOutDirection");
        }

        transitionDuration = transition.getDuration();
        transition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                Logger.tag("XFA:Region").debug("stop: Animation started. %s", describe());
                // The widget is marked playing while the animation runs and cleared when it ends,
                // before stopTask is posted.
                widget.playing = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                Logger.tag("XFA:Region").debug("stop: Animation ended calling stop. %s", describe());

                widget.playing = false;
                new Handler().postDelayed(stopTask, 200);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        transition.start();
    }

    /**
     * Runs the outgoing widget's exit animation and stops it at the end; with no outgoing widget
     * it does nothing, and with no content or transOut it stops the widget at once.
     */
    public final void stopWithTransition() {

        if (stoppingMedia == null) {
            return;
        }

        if (!stoppingMedia.hasContent() || !stoppingMedia.mediaOptions.hasAnimation("transOut")) {
            stoppingMedia.stop();
            stoppingMedia = null;
            return;
        }

        stoppingMedia.playing = true;
        AnimatorSet transition = stoppingMedia.mediaOptions.createAnimation(layout.viewport, stoppingMedia.getView(), null, "transOut", "transOutDuration", "transOutDirection");
        transitionDuration = transition.getDuration();
        transition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                // transitionStartTask runs 10 ms after the animation starts, on the same looper as
                // the animation.
                new Handler().postDelayed(transitionStartTask, 10);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                try {
                    Logger.tag("XFA:Region").debug("stopWithTransition: Animation ended calling stop. %s", describe());
                    // The widget is stopped and cleared only when the animation ends, so it stays
                    // visible for the whole transition.
                    stoppingMedia.stop();
                    stoppingMedia = null;
                }
                catch (Exception e) {
                    Logger.tag("XFA:Region").error("stopWithTransition: Exception calling stop on Animation End. e = %s", e.getMessage());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        transition.start();
    }

    /**
     * Replaces the current widget with the next; on any exception the region is marked expired and
     * the layout is told.
     */
    public final void switchMedia() {

        try {
            Logger.tag("XFA:Region").info("switchMedia: %s", describe());
            stoppingMedia = currentMedia();

            if (navigatedMedia != null) {
                // Steps back one so startNext's increment lands on the same index, resuming the
                // list where navigation left it: 2 becomes 1, then 2 again.
                sequence--;
            }

            navigatedMedia = null;
            // The next widget starts before the old one is stopped, so the old one remains visible
            // until the new one is running.
            startNext(false);

            // A widget still marked playing, by an animation or a gapless handover, is left for
            // that code to stop.
            if (!stoppingMedia.playing) {
                stoppingMedia.stop();
                stoppingMedia = null;
            }

            // Preloads the following widget only when there is more than one; preLoadNext wraps an
            // index past the end to 0.
            if (mediaCount > 1) {
                Logger.tag("XFA:Region").info("switchMedia: %s, current swapped, calling preLoadNext", describe());
                preLoadNext(sequence + 1, false);
            } else {
                Logger.tag("XFA:Region").info("switchMedia: %s, current swapped, cannot preLoadNext as only 1 Widget in Region", describe());
            }

            EventBus.getDefault().post(new RegionMediaSwitchedEvent());
        }
        catch (Exception e) {
            Logger.tag("XFA:Region").debug("switchMedia: %s, Exception switching media at sequence %s. e = %s", describe(), sequence, e.getMessage());
            expired = true;
            layout.onRegionExpired(regionId);
        }
    }

    /**
     * Posted by stopWithTransition when its exit animation starts.
     */
    public final RegionRunnable transitionStartTask = new RegionRunnable(this, 0);
    /**
     * Posted by stop after its delays to run the region's final exit.
     */
    public final ViewStubRunnable stopTask = new ViewStubRunnable(this, 0);
    public final RegionRunnable preLoadTask = new RegionRunnable(this, 1);
}
