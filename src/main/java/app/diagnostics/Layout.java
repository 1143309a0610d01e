/*
 * Builds, runs and tears down one on-screen layout made of regions that play media widgets.
 * construct either reads the layout's XML file or, for an ad-space spec, builds a single
 * full-viewport ad region. It scales regions into the viewport through computeScale, gathers
 * actions, sorts actions and regions, and preloads each region; canRun reports false until
 * construct has finished. start posts a start statistics event and shows the regions, and stop
 * posts the matching end event, records the play time in the file cache and stops each region.
 * Regions report back through onRegionExpired and exit, which raise the expired event once and
 * finally destroy the layout; the stopping and destroyed flags are read and written under lock.
 */
package app.diagnostics;

import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.AbsoluteLayout;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;
import xmds.StatusUpdateTask;
import tasks.DeferredTask;
import adspace.VastAd;
import app.stats.LogEntry;
import app.schedule.LayoutExpiredEvent;
import app.ads.AdException;
import actions.LayoutAction;
import logging.Logger;
import app.media.ImageElement;
import app.media.MediaOptions;
import app.media.MediaWidget;
import app.media.ShellCommandWidget;
import app.media.TextWidget;
import app.util.AppHelpers;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.player.Player;
import org.greenrobot.eventbus.EventBus;

public final class Layout
{
    /**
     * Guards stopping and destroyed; onRegionExpired also holds it while it scans regions and
     * calls isShowing, which takes it again, and this works because Java monitors are reentrant.
     */
    public final Object lock = new Object();

    /**
     * Ranges from 20 to 10019 inclusive, so two instances of the same layoutId can usually be told
     * apart in describeInstance output, though nothing keeps the value unique.
     */
    public final int instanceId = new Random().nextInt(10000) + 20;
    /**
     * Set true only at the very end of a successful construct, and reset to false when construct
     * fails.
     */
    public boolean constructed = false;
    /**
     * Set inside the same synchronized block that tests it in stop, so only one stop call goes on
     * to stop the regions; start and the player-less destroy path clear it again.
     */
    public boolean stopping = false;
    /**
     * Only expireAll sets this flag.
     */
    public boolean expired = false;
    /**
     * Once true, isShowing returns false and stop returns early.
     */
    public boolean destroyed = false;
    /**
     * Lets onRegionExpired post LayoutExpiredEvent once per run; start resets it so a restarted
     * layout can expire again.
     */
    public boolean expiredEventRaised = false;
    /** Set once every region has exited, which destroys the layout. */
    public boolean exited = false;
    /**
     * Holds the XML size until computeScale replaces it with the scaled pixel size.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Pixel offset of the layout inside the window, from viewport.top plus half the unused height,
     * as set by computeScale; region tops add it.
     */
    public int offsetY = 0;
    public int offsetX = 0;
    /**
     * Z order of the background image region, or -1 when the layout's zindex attribute is missing
     * or not an integer.
     */
    public int zIndex = 0;
    /**
     * Viewport-to-layout ratio from computeScale; region geometry from the XML is multiplied by
     * it.
     */
    public double scale = 1;
    /**
     * Modification time of the layout file as read at the start of the file path of construct; the
     * ad-space path leaves it at 0.
     */
    public long lastModified = 0;
    public final int layoutId;
    public final LayoutSpec spec;
    public String fileName;
    /**
     * After construct this list is sorted by RegionComparator, and each region's position is
     * stored in its unusedCount; background and notice regions live in the same list.
     */
    public ArrayList<Region> regions = new ArrayList<>();
    public String backgroundColour;
    public String backgroundImage;
    public boolean statsEnabled = true;
    /**
     * Collects layout, drawer and region actions during construct, then sorted by
     * ActionComparator; showWidget later caches bounds onto matching entries.
     */
    public final ArrayList<LayoutAction> actions = new ArrayList<>();
    /**
     * Holds the widgets that showWidget and executeShellCommand look up by id; it is kept out of
     * regions, so start, stop and resize never touch it, and it stays null when the XML has no
     * drawer element.
     */
    public Region drawer;
    public Bounds viewport;
    /**
     * Set by start and cleared by stop after measuring, so a stop without a preceding start posts
     * no end event and records no duration.
     */
    public LocalDateTime startTime;
    public final Scene displayManager;
    public Player player;

    /**
     * Copies only identifiers from the spec; nothing is parsed or shown until construct and start
     * are called.
     */
    public Layout(Player application, Bounds viewport, LayoutSpec spec, Scene displayManager) {
        this.player = application;
        this.viewport = viewport;

        this.layoutId = spec.layoutId;
        this.fileName = spec.fileName;
        this.spec = spec;
        this.displayManager = displayManager;
    }

    /**
     * Starts the layout
     */
    public final void start() {
        // Relies on construct having run, since backgroundColour is read below and is only
        // assigned by construct.
        Logger.tag("XFA:Layout").info("start: %s", describeInstance());

        // Cleared first so expiry from a previous run of this instance cannot block the new run's
        // expired event.
        this.expiredEventRaised = false;
        this.startTime = new LocalDateTime();

        // Notify statistics that layout has started
        app.schedule.Layout layoutStarted = new app.schedule.Layout("layout_start", this.statsEnabled);
        // name carries "L" plus describeInstance text, height carries scheduleId, width the
        // layoutId and state the campaignId; stop fills layout_end the same way so both events
        // match.
        layoutStarted.name = "L" + describeInstance();
        layoutStarted.height = this.spec.scheduleId;
        layoutStarted.width = this.layoutId;
        layoutStarted.state = this.spec.campaignId;
        EventBus.getDefault().post(layoutStarted);

        synchronized(lock) {
            // Clearing the flag lets the next stop call proceed past its guard.
            this.stopping = false;
        }

        Logger.tag("XFA:Layout").info("setBackgroundColour: %s", describeInstance());

        if (!this.spec.useSequence && !this.backgroundColour.equals("")) {
            // Set the background colour if we are sure that it isn't an overlay
            int backgroundColour = Color.BLACK;
            try {
                // A short form such as "#abc" becomes "#abc000", a seven-character value that
                // Color.parseColor accepts; if parsing still fails the error is logged and the
                // view stays black.
                if (this.backgroundColour.length() == 4)
                    this.backgroundColour += "000";

                backgroundColour = Color.parseColor(this.backgroundColour);
            } catch (Exception e) {
                ErrorReporter.sendLog(new LogEntry(this.player.getApplicationContext(), "start", e.getMessage()), true);
            }

            this.displayManager.view.setBackgroundColor(backgroundColour);
        }

        // Show the regions and start them
        for (Region region : this.regions) {
            // showing is the flag isShowing, exit and bringRegionsToFront read.
            region.showing = true;
            // Preloading runs while the region shows; on exit the region stops its widget.
            region.preLoadEnabled = true;
            // unusedCount holds the view index given to the region at the end of construct.
            Logger.tag("XFA:Region").info("start: %s, view index is %s", region.describe(), region.unusedCount);

            region.setVisible(true);

            // Start this region if it has more than one media
            if (region.mediaList.size() > 1) {
                // Preloads the entry after the region's current sequence position; single-media
                // regions skip this step.
                region.preLoadNext(region.sequence + 1, false);
            }
        }

        // Report the current layout
        if (AppSettings.reportCurrentLayout && !this.spec.useSequence) {
            // Overlays never report, so the reported id stays that of the main layout underneath.
            ErrorReporter.sendStatusUpdate(new StatusUpdateTask(this.player.getApplicationContext(), "currentLayoutId", this.layoutId + ""));
        }
    }

    /**
     * displayManagerStopping is passed unchanged to each region's stop. The first two locked
     * checks only log and return early; the third block tests and sets stopping together, which is
     * what keeps two concurrent callers from both stopping the regions.
     */
    public final void stop(boolean displayManagerStopping) {
        boolean isStopping;
        synchronized(lock) {
            isStopping = this.stopping;
        }
        Logger.tag("XFA:Layout").debug("stop: layoutId: %s, display manager stopping: %s, layout stopping: %s", this.describeInstance(), displayManagerStopping, isStopping);

        // Stop has been called already - just return
        synchronized(lock) {
            if (this.stopping) {
                Logger.tag("XFA:Layout").debug("stop: Already stopping for %s", this.describeInstance());
                return;
            }
        }

        // Stop has been called already - just return
        synchronized(lock) {
            if (this.destroyed) {
                Logger.tag("XFA:Layout").debug("stop: Already stopped and destroyed for %s", this.describeInstance());
                return;
            }
        }

        // Lock so we don't get called into twice
        synchronized(lock) {
            if (this.stopping) {
                return;
            }
            this.stopping = true;
        }

        // Stays 0 when startTime is null, which skips both the end event and the cache update
        // below.
        int totalDuration = 0;
        if (this.startTime != null) {
            // Counts whole seconds; a start at 10:00:00.8 and a stop at 10:00:45.3 give 44.
            totalDuration = Seconds.secondsBetween(this.startTime, new LocalDateTime()).getSeconds();
            // Clearing it means at most one layout_end is posted per start.
            this.startTime = null;

            // Notify statistics that layout has ended
            app.schedule.Layout layoutEnded = new app.schedule.Layout("layout_end", this.statsEnabled);
            layoutEnded.name = "L" + describeInstance();
            layoutEnded.height = this.spec.scheduleId;
            layoutEnded.width = this.layoutId;
            layoutEnded.state = this.spec.campaignId;
            EventBus.getDefault().post(layoutEnded);
        }

        // Notify file cache of total duration
        // A layout that played under a second tells nothing of its length.
        if (totalDuration > 0)
            FileCache.getInstance(player.getApplicationContext()).lookup.put(this.layoutId, totalDuration);

        // Loop around every region and stop them.
        if (this.regions != null) {
            for (Region region : this.regions) {
                try {
                    // A region that throws while stopping is forced out through regionExit, and
                    // the loop carries on with the remaining regions.
                    region.stop(displayManagerStopping);
                } catch (Exception e) {
                    Logger.tag("XFA:Layout").debug("stop: Exception stopping region: %s", e.getMessage());
                    region.regionExit();
                }
            }
        } else {
            Logger.tag("XFA:Layout").info("stop: %s. Regions null, this is odd.", this.describeInstance());
        }
    }

    /**
     * Can every region of this layout run
     * @return
     */
    public final Boolean canRun() {
        // Every region is checked even after one fails, so each problem gets its own log entry; an
        // empty regions list yields true.
        if (!this.constructed) {
            return false;
        }

        boolean canRun = true;

        for (Region region : this.regions) {
            boolean regionCanRun;

            // A region with no media makes the whole layout unrunnable.
            if (region.mediaList.size() == 0) {
                ErrorReporter.sendLog(new LogEntry(region.player.getApplicationContext(), 2, "XFA:Region",
                        "Layout " + region.layout.layoutId + " cannot run as it has a region without any media assigned"), true);
                regionCanRun = false;
            } else {
                regionCanRun = true;

                for (MediaWidget widget : region.mediaList) {
                    // Each unavailable widget is logged separately rather than stopping at the
                    // first one.
                    if (!widget.isAvailable()) {
                        ErrorReporter.sendLog(new LogEntry(region.player.getApplicationContext(), 2, "canRun",
                                widget.mediaId + " in region " + region.regionId + " failed its \"Can Run\" test. It is a " + widget.mediaTag), true);
                        regionCanRun = false;
                    }
                }
            }

            if (!regionCanRun) {
                canRun = false;
            }
        }

        return canRun;
    }

    /**
     * Creates a layout
     */
    public final void construct() throws Exception {
        // Two paths: an ad-space spec builds one region in memory, while every other spec parses
        // the layout file. Failures other than AdException delete the cached file.
        try {
            // Apply the layout
            if (this.spec.isAxe) {
                // Apply the layout with an AdSpace over the size of the layout
                this.width = this.viewport.width;
                this.height = this.viewport.height;
                this.backgroundColour = "#000000";
                this.statsEnabled = false;

                // An AdException thrown while fetching the ad reaches the dedicated catch below,
                // which leaves the file cache alone.
                VastAd adSpace = this.player.displayManager.getAdspaceManager().getAd(this.width, this.height);

                // Build the Region
                Region region = new Region(this.player, this.displayManager);
                region.setRegionBasics(this, "axe", this.width, this.height, this.offsetY, this.offsetX, 0);

                // Build the widget
                MediaWidget imageWidget = MediaWidget.create("native", adSpace.mediaKind);
                imageWidget.player = this.player;
                imageWidget.scene = this.displayManager;

                // Add tracking
                imageWidget.addStartUrls(adSpace.impressionUrls);
                imageWidget.addErrorUrls(adSpace.errorUrls);

                MediaOptions mediaOptions = new MediaOptions();
                mediaOptions.setOption("uri", adSpace.getFileName());

                // The widget's duration comes from the ad's own duration text, parsed by
                // VastAd.parseDuration.
                imageWidget.init(region, "axe", adSpace.mediaKind, this.width, this.height, this.offsetY, this.offsetX, VastAd.parseDuration(adSpace.duration), false, mediaOptions);
                region.addMedia(imageWidget);
                this.regions.add(region);

                // The ad-space layout skips XML parsing, sorting and preloading and is marked
                // constructed here.
                this.constructed = true;
                return;
            }

            // Get the file
            this.lastModified = FileCache.getFile(this.player, this.fileName).lastModified();

            // The stream is closed in the finally below, even when parsing throws.
            FileInputStream inputStream = FileCache.openFile(this.player, this.fileName);

            // Get the XML document
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try {
                // Turns off external general and parameter entities; a parser that rejects these
                // features throws ParserConfigurationException, which is ignored, and parsing goes
                // ahead without them.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource inStream = new InputSource(inputStream);
            Document document;
            try {
                document = db.parse(inStream);
            } finally {
                inputStream.close();
            }

            // Process node
            Element layout = document.getDocumentElement();
            // getAttribute returns an empty string for a missing attribute, so a missing or
            // non-numeric width or height throws here and lands in the generic catch, which
            // deletes the file.
            this.width = Integer.parseInt(layout.getAttribute("width"));
            this.height = Integer.parseInt(layout.getAttribute("height"));
            // An absent bgcolor or background yields an empty string rather than null, which the
            // equals("") checks below rely on.
            this.backgroundColour = layout.getAttribute("bgcolor");
            this.backgroundImage = layout.getAttribute("background");

            // Do we have a zIndex associated with the background?
            try {
                // A missing zindex gives an empty string, so parseInt throws and the catch stores
                // -1.
                this.zIndex = Integer.parseInt(layout.getAttribute("zindex"));
            } catch (Exception e) {
                this.zIndex = -1;
            }

            Logger.tag("XFA:Layout").info("constructFromFile: %s, size: %s", describeInstance(), this.viewport.describe());

            // Calculate scaling
            this.computeScale();

            // Statistics are disabled only when enableStat is exactly "0"; any other value or no
            // attribute leaves them on.
            if (layout.hasAttribute("enableStat") && layout.getAttribute("enableStat").equals("0")) {
                this.statsEnabled = false;
            }

            if (this.backgroundColour.equals("")) {
                this.backgroundColour = "#000000";
            }

            // If we have been asked to load layout 0, apply default overrides
            if (this.fileName.equals("0.xlf")) {
                // Runs before the background check so a default image from settings reaches
                // addBackground.
                this.applyDefaults();
            }

            // Handle the background image
            if (!this.backgroundImage.equals("")) {
                // The background region is added before the XML regions; its final position
                // depends on the later sort.
                this.addBackground(this.zIndex);
            }

            // Parse Action nodes
            try {
                // A malformed action block is only logged; the layout is still built.
                NodeList actions = AppHelpers.actionsOf(layout);
                this.actions.addAll(LayoutAction.parse(actions));
            } catch (Exception e) {
                Logger.tag("XFA:Layout").debug("constructFromFile: unable to parse layout actions, e = %s", e.getMessage());
            }

            // Parse any drawers
            try {
                // Only the first drawer element is used; its region gets zero size and position
                // and is not added to regions.
                NodeList drawers = document.getElementsByTagName("drawer");
                if (drawers.getLength() > 0) {
                    Node drawerNode = drawers.item(0);

                    if (drawerNode instanceof Element) {
                        // This is a valid region = create it
                        Element element = (Element) drawerNode;

                        // Create the region
                        this.drawer = new Region(this.player, this.displayManager);
                        this.drawer.isDrawer = true;

                        // getElementsByTagName searches all descendants, so media nested anywhere
                        // under the drawer are included.
                        this.drawer.setRegionData(this, element.getAttribute("id"), 0, 0, 0, 0, 0,
                                element.getElementsByTagName("media"), element.getElementsByTagName("options"),
                                0, 0);

                        // Add actions from this drawer
                        this.actions.addAll(this.drawer.actions);
                    }
                }
            } catch (Exception ex) {
                Logger.tag("XFA:Layout").debug("constructFromFile: unable to parse drawer, e = %s", ex.getMessage());
            }

            int maxZCount = 0;
            NodeList nodes = document.getElementsByTagName("region");
            // A layout with no region elements fails through the generic catch, which deletes the
            // file and throws "Unable to create layout".
            if (nodes.getLength() == 0) {
                throw new Exception("Unable to create Layout without any Regions");
            }

            for (int i = 0; i < nodes.getLength(); i++) {
                // Stop when the player limits the number of regions
                if (AppSettings.isRegionLimitEnabled() && i + 1 > AppSettings.maxRegions) {
                    Logger.tag("XFA:Layout").error("Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].", this.layoutId, (i + 1), AppSettings.maxRegions);
                    break;
                }

                Node node = nodes.item(i);
                if (node instanceof Element) {
                    // This is a valid region = create it
                    Element element = (Element) node;

                    // Each value is floored after scaling; width 960 at scale 0.5 gives 480, while
                    // width 7 at scale 0.1 gives 0.7 and floors to 0.
                    int width = (int) Math.floor(Double.parseDouble(element.getAttribute("width")) * this.scale);
                    int height = (int) Math.floor(Double.parseDouble(element.getAttribute("height")) * this.scale);
                    int top = (int) Math.floor(Double.parseDouble(element.getAttribute("top")) * this.scale);
                    int left = (int) Math.floor(Double.parseDouble(element.getAttribute("left")) * this.scale);

                    // Unscaled sizes go to the region alongside the scaled ones.
                    int unscaledWidth = (int) Math.floor(Double.parseDouble(element.getAttribute("width")));
                    int unscaledHeight = (int) Math.floor(Double.parseDouble(element.getAttribute("height")));

                    // In the event that one of the scaled width/heights gels up to 0, snap it to 10px
                    if (width == 0) {
                        // A region scaled to 0 becomes 10 pixels in both its scaled and unscaled
                        // size so it keeps a visible area.
                        width = 10;
                        unscaledWidth = 10;
                    }
                    if (height == 0) {
                        height = 10;
                        unscaledHeight = 10;
                    }

                    int zIndex;
                    try {
                        // A missing zindex takes one above the highest seen so far; regions with
                        // zindex 5, none and none get 5, 6 and 7.
                        zIndex = Integer.parseInt(element.getAttribute("zindex"));
                    } catch (Exception e) {
                        zIndex = maxZCount + 1;
                    }

                    // Remember the max z index
                    maxZCount = Math.max(zIndex, maxZCount);

                    // Create the region
                    Region region = new Region(this.player, this.displayManager);

                    // Layout offsets are added here, so region top and left are window coordinates
                    // rather than layout coordinates.
                    region.setRegionData(this, element.getAttribute("id"), width, height, top + this.offsetY, left + this.offsetX, zIndex,
                            element.getElementsByTagName("media"), element.getElementsByTagName("options"),
                            unscaledWidth, unscaledHeight);

                    // Calculate actions applicable to this region
                    try {
                        NodeList actions = AppHelpers.actionsOf(element);
                        // Region-level action hit areas use the same offset, scaled rectangle as
                        // the region.
                        this.actions.addAll(LayoutAction.parseForRegion(actions, (top + offsetY), (left + offsetX), width, height, false));

                        // Add actions from this region
                        this.actions.addAll(region.actions);
                    } catch (Exception e) {
                        Logger.tag("XFA:Layout").debug("constructFromFile: unable to parse actions from region, e: %s", e.getMessage());
                    }

                    this.regions.add(region);
                }
            }

            // If we are the built in layout and the player is currently unlicenced
            // then put a warning page on.
            if (this.fileName.equals("0.xlf") && InstallationState.getLicenceMode(this.player) == 3) {
                // The notice goes one above the highest region z index parsed, so it sits over
                // every XML region.
                showUnlicencedNotice(maxZCount + 1);
            }

            // Sort the actions
            Collections.sort(this.actions, new ActionComparator());

            // Sort the regions
            Collections.sort(this.regions, new RegionComparator());

            // After sorting, each region's unusedCount equals its position in regions, and it is
            // preloaded in that order.
            int viewIndex = 0;
            for (Region r : this.regions) {
                // Assign the actual view index to each region
                r.unusedCount = viewIndex;
                r.preLoad();
                viewIndex++;
            }

            this.constructed = true;
        }
        catch (AdException e) {
            // AdException is rethrown unchanged and the layout file is left in place.
            this.constructed = false;
            throw e;
        }
        catch (Exception e) {
            // Any other failure deletes the cached layout file so the same broken file is not
            // reused, and is rethrown as a generic exception whose original message appears only
            // in the log.
            ErrorReporter.sendLog(new LogEntry(this.player.getApplicationContext(), "XFA:Layout", "Construct Layout " + this.describeInstance() + ". E = " + (e.getMessage())), true);

            // Delete the file since it has errors
            FileCache.getInstance(this.player).delete(this.fileName);

            this.constructed = false;
            throw new Exception("Unable to create layout");
        }
    }

    /**
     * Without a player the flags are reset directly; otherwise the work is handed to a
     * DeferredTask run on the UI thread.
     */
    public final void destroy() {
        Logger.tag("XFA:Layout").debug("destroy: %s", this.describeInstance());

        if (this.player == null) {
            // Weird
            Logger.tag("XFA:Layout").info("destroy: %s, player null.", this.describeInstance());

            synchronized (lock) {
                this.stopping = false;
            }
            synchronized (lock) {
                this.destroyed = true;
            }
            return;
        }

        // Run the destroy on the UI thread.
        this.player.runOnUiThread(new DeferredTask(this, 19));
    }

    public final boolean isExited() {
        return exited;
    }

    /** A region has exited: once none still shows, the layout is done and is destroyed. */
    public final void exit() {
        // Returns while any region still shows, so only the call that finds none showing sets
        // exited and destroys; an empty regions list destroys on the first call.
        for (Region region : regions) {
            if (region.showing) {
                return;
            }
        }
        exited = true;
        destroy();
    }

    /**
     * Called only for the built-in layout, before addBackground; an empty default image setting
     * keeps the XML background.
     */
    public final void applyDefaults() {
        // Disable stats
        this.statsEnabled = false;

        if (!AppSettings.defaultBackgroundImage.equals("")) {
            // Apply a default background image stored in settings
            this.backgroundImage = AppSettings.defaultBackgroundImage;
        }
    }

    public final void showUnlicencedNotice(int zIndex) {
        // Set up a region
        int textHeight = 100;
        Region region = new Region(this.player, this.displayManager);
        // The band is 100 pixels tall and spans the layout width, with its top at height / 2 - 100
        // so it ends at the vertical middle; height 1080 puts the top at 440.
        region.setRegionBasics(this, "notice", this.width, textHeight, this.height / 2 - textHeight, 0, zIndex);

        MediaOptions options = new MediaOptions();
        options.setOption("scaleFactor", this.scale + "");
        options.setOption("originalWidth", this.width + "");
        options.setOption("originalHeight", this.height + "");
        options.setOption("text", "<div style='text-align: center; font-size: " + (50) + "px; color: #FFF'>This Player is not licenced. Please contact your provider for instructions.</div>");

        TextWidget noticeWidget = new TextWidget(0);
        noticeWidget.player = this.player;
        noticeWidget.scene = this.displayManager;
        // The widget gets a duration of 30 and joins regions before the sort, so it is ordered and
        // preloaded with the others.
        noticeWidget.init(region, "notice", "text", this.width, textHeight, this.height / 2 - textHeight, zIndex, 30, false, options);
        region.addMedia(noticeWidget);

        this.regions.add(region);
    }

    /**
     * Is this layout showing
     * @return
     */
    public final boolean isShowing() {
        // A destroyed layout reports not showing regardless of region flags; otherwise one showing
        // region is enough.
        synchronized(lock) {
            if (this.destroyed)
                return false;

            boolean showing = false;

            if (this.regions != null) {
                for (Region region : this.regions) {
                    if (region.showing)
                        showing = true;
                }
            }

            return showing;
        }
    }

    /**
     * Does this layout have a widget with this ID?
     * @param widgetId
     * @return
     */
    public final boolean hasWidget(String widgetId) {
        boolean has = false;

        // Only each region's current widget is compared, not every widget in its media list.
        for (Region region : this.regions) {
            if (region.currentMedia().mediaId.equals(widgetId)) {
                has = true;
                break;
            }
        }

        return has;
    }

    public final boolean isWidgetAt(String widgetId, float x, float y) {
        boolean is = false;

        for (Region region : this.regions) {
            // The point must fall inside the region bounds, which are window coordinates, and the
            // widget must be the region's current one.
            if (region.getBounds().contains(x, y) && region.currentMedia().mediaId.equals(widgetId)) {
                is = true;
                break;
            }
        }

        return is;
    }

    public final String describeInstance() {
        return "instanceId: " + this.instanceId + ", layoutId: " + this.layoutId;
    }

    /**
     * Region ids are strings, so the int is compared in decimal text form; new Handler() posts the
     * preload to the calling thread's looper.
     */
    public final void refreshRegion(final int regionId) {
        for (Region region : this.regions) {
            if (region.regionId.equals(regionId + "")) {
                new Handler().post(region.preLoadTask);
            }
        }
    }

    public final Boolean onRegionExpired(String completedRegionId) {
        boolean isHoldWidget;

        // Holding lock here makes the expiry scan and the single raise of the expired event happen
        // together; isShowing below takes the same lock again.
        synchronized(lock) {
            // Work out if all regions have expired
            boolean isAllRegionsExpired = true;
            boolean isAllRegionsNearlyExpired = true;
            // The region that just completed is skipped; with only one region both flags stay
            // true.
            for (Region region : this.regions) {

                // Exclude the completed one.
                if (region.regionId.equalsIgnoreCase(completedRegionId))
                    continue;

                // If any dont return true for isFinished, then set this to false.
                if (!region.expired)
                    isAllRegionsExpired = false;

                // A region counts as nearly expired only when it is on its last item or has a
                // navigated widget and that widget ends within 1500 ms; endTimeMillis 50000 and
                // uptime 49000 give delta 1000, and 1000 - 1500 is negative, so it counts.
                if (region.navigatedMedia != null || region.sequence >= region.mediaList.size() - 1) {

                    final long endTimeMillis = region.currentMedia().endTimeMillis;
                    final long uptimeMillis = SystemClock.uptimeMillis();
                    final long delta = endTimeMillis - uptimeMillis;
                    boolean result = (delta - 1500) < 0;

                    Logger.tag("XFA:Region").info("isNearlyExpired: %s, result: %s, remaining: %s", region.describe(), result, delta);

                    if (!result)
                        isAllRegionsNearlyExpired = false;
                }
                else {
                    isAllRegionsNearlyExpired = false;
                }
            }

            Logger.tag("XFA:Layout").info("notifyRegionExpired: %s, regionId: %s, isAllRegionsExpired: %s, isAllRegionsNearlyExpired: %s, isOverlay: %s", describeInstance(), completedRegionId, isAllRegionsExpired, isAllRegionsNearlyExpired, this.spec.useSequence);

            boolean actionFullfilled = true;
            // Any layoutCode other than "0" asks the display manager whether the spec's action is
            // fulfilled; "0" treats it as fulfilled.
            if (!this.spec.layoutCode.equals("0")) {
                actionFullfilled = this.player.displayManager.isLayoutActionFulfilled(this.spec);
                Logger.tag("XFA:Layout").info("notifyRegionExpired: %s, this is an action: %s. Is fulfilled %s.", describeInstance(), this.spec.layoutCode, actionFullfilled);
            }

            // Layout expired.
            // Do this BEFORE any trigger for a layout change and only once.
            if (actionFullfilled && isAllRegionsExpired && this.isShowing()) {
                // Even with every region expired, a layout already being stopped does not post the
                // event.
                boolean isStopping;

                synchronized(lock) {
                    isStopping = this.stopping;
                }

                if (!isStopping) {
                    // The flag makes repeat calls after the first raise only log.
                    if (!this.expiredEventRaised) {
                        this.expiredEventRaised = true;
                        Logger.tag("XFA:Layout").info("notifyRegionExpired: %s, raising layout expired event.", describeInstance());
                        EventBus.getDefault().post(new LayoutExpiredEvent(this.layoutId, this.spec, this.describeInstance()));
                    }
                    else {
                        Logger.tag("XFA:Layout").info("notifyRegionExpired: %s, layout expired event already raised previously.", describeInstance());
                    }
                }
                else {
                    Logger.tag("XFA:Layout").info("notifyRegionExpired: %s, layout still active.", describeInstance());
                }
            }
            else {
                Logger.tag("XFA:Layout").info("notifyRegionExpired: %s, layout still active.", describeInstance());
            }

            // Compute a HoldWidget conditions.
            isHoldWidget = (!this.spec.useSequence && (isAllRegionsExpired || isAllRegionsNearlyExpired) && actionFullfilled);

            // True only for a non-overlay whose other regions are expired or nearly expired and
            // whose action is fulfilled; that value is returned to the calling region.
            Logger.tag("XFA:Layout").info("notifyRegionExpired: %s, isHoldWidget: %s", describeInstance(), isHoldWidget);
        }

        return isHoldWidget;
    }

    /**
     * Show the given widget
     * @param widgetId
     */
    public final void showWidget(final int regionId, final int widgetId) {
        // Find the widget in the drawer
        MediaWidget newWidget = this.drawer.findMediaById(widgetId);

        // A drawer must exist, since findMediaById is called on it; a widget id not found in the
        // drawer returns with no change.
        boolean showWidget = true;

        if (newWidget == null)
            return;

        // Only the first region with a matching id is handled; the break at the end of the loop
        // body ends the search.
        for (Region region : this.regions) {
            if (!region.regionId.equals(regionId + ""))
                continue;

            // Show the given widget in this region
            try {
                Logger.tag("XFA:Region").info("showWidget: %s. widgetId: %s", region.describe(), newWidget.mediaId);

                // If we are already showing this widget then don't do anything
                MediaWidget currentWidget = region.currentMedia();

                // If they do not equal then stop the existing widget and show the new widget.
                if (currentWidget.mediaId.equals(newWidget.mediaId)) {
                    showWidget = false;
                    Logger.tag("XFA:Region").info("showWidget: %s. widget already showing, ignoring.", region.describe(), newWidget.mediaId);
                    break;
                }

                // Assign to this region
                newWidget.region = region;

                // Fields are filled in the order resize later passes to
                // AbsoluteLayout.LayoutParams: zOrder holds width, left holds height, right holds
                // left and top holds top.
                Bounds bounds = region.getBounds();
                newWidget.zOrder = bounds.width;
                newWidget.left = bounds.height;
                newWidget.top = bounds.top;
                newWidget.right = bounds.left;

                region.loadWidget(newWidget);
                // navigatedMedia set here makes onRegionExpired treat this region as being on its
                // last item.
                region.navigatedMedia = newWidget;

                // Stop currentWidget
                // Only call stop on the existing widget if its not already
                if (!currentWidget.playing) {
                    // The widget being replaced is stopped only when its playing flag is false;
                    // otherwise it is left to finish on its own.
                    Logger.tag("XFA:Region").info("showWidget: %s. stopping widgetId: %s", region.describe(), currentWidget.mediaId);
                    currentWidget.stop();
                }
                else {
                    Logger.tag("XFA:Region").debug("showWidget: %s. existing widget already stopping: %s", region.describe(), currentWidget.mediaId);
                }

                // Preloads at the current sequence position rather than the next one.
                region.preLoadNext(region.sequence, false);

                // Start the playback of this widget
                new Handler().postDelayed(new WidgetRunnable(1), 200L);
            } catch (Exception e) {
                // A failure here also keeps matching actions from caching bounds below.
                showWidget = false;
                Logger.tag("XFA:Region").error("showWidget: failed to show widgetId %s, e = %s", newWidget.mediaId, e.getMessage());
            }

            if (showWidget) {
                // We have success showing the widget
                // Get the coordinates and cache them on ALL actions that affect this widget.
                for (LayoutAction action : this.actions) {
                    // Active actions aimed at this widget id cache the region's bounds; targetId
                    // is compared with the int widget id.
                    if (action.active) {
                        if (action.targetType.equals("widget") && action.targetId == widgetId) {
                            action.bounds = region.getBounds();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Set the duration of the region's current widget
     * @param duration in seconds
     */
    public final void setDuration(final int regionId, final int duration) {
        // Every region whose id matches gets the new duration, in seconds, applied to its current
        // widget.
        for (Region region : this.regions) {
            if (!region.regionId.equals(regionId + ""))
                continue;

            region.currentMedia().setDuration(duration);
        }
    }

    /**
     * Adjust the duration of the region's current widget
     * @param regionId
     * @param adjustment in seconds
     */
    public final void adjustDuration(final int regionId, final int adjustment) {
        for (Region region : this.regions) {
            if (!region.regionId.equals(regionId + ""))
                continue;

            // Adds to the widget's current duration; 20 seconds with an adjustment of -5 gives 15.
            MediaWidget w = region.currentMedia();
            w.setDuration(w.duration + adjustment);
        }
    }

    public final void bringRegionsToFront() {

        if (this.regions == null) {
            return;
        }

        // Hidden regions are skipped; for the rest the stopping widget is raised after the current
        // one, so it ends above it while it finishes.
        for (Region region : this.regions) {
            if (!region.showing) {
                continue;
            }

            Logger.tag("XFA:Region").info("bringToFront: %s", region.describe());

            try {
                if (region.currentMedia().hasContent())
                    region.currentMedia().getView().bringToFront();

                if (region.stoppingMedia != null && region.stoppingMedia.hasContent())
                    region.stoppingMedia.getView().bringToFront();
            }
            catch (Exception e) {
                Logger.tag("XFA:Region").debug("bringToFront: %s, e: ", region.describe(), e.getMessage());
            }
        }
    }

    /**
     * Resize the player - re-calculate all layout regions sizes
     */
    public final void resize(Bounds newSize) {
        // Every region takes the full layout size and offset here rather than its own XML
        // rectangle.
        this.viewport = newSize;

        // computeScale starts from the already scaled size; a layout built at 1280x720 and resized
        // to a 1920x1080 viewport gets scale 1.5 and width 1920.
        this.computeScale();

        for (Region region : this.regions) {
            int regionWidth = this.width;
            int regionHeight = this.height;
            int regionTop = this.offsetY;
            int regionLeft = this.offsetX;

            region.width = regionWidth;
            region.height = regionHeight;
            region.top = regionTop;
            region.left = regionLeft;

            try {
                // Each widget's fields use the same width, height, left, top mapping as
                // showWidget, so only the current widget of a showing region has its view
                // re-laid-out at once.
                for (MediaWidget mHolder : region.mediaList) {
                    mHolder.zOrder = regionWidth;
                    mHolder.left = regionHeight;
                    mHolder.top = regionTop;
                    mHolder.right = regionLeft;
                }

                // Resize region to new size
                if (region.showing && region.currentMedia().hasContent()) {
                    MediaWidget item = region.currentMedia();
                    item.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(item.zOrder, item.left, item.right, item.top));
                    region.container.view.requestLayout();
                }
            } catch (Exception e) {
                ErrorReporter.sendLog(new LogEntry(region.player.getApplicationContext(), 2, "XFA:Region", "resize: " + e.getMessage()), true);
            }
        }
    }

    /**
     * Adds the background image and zIndex to be inserted later.
     */
    public final void addBackground(int zIndex) {
        Region backgroundRegion = new Region(this.player, this.displayManager);
        // The background region covers the whole scaled layout at the given z index, and the image
        // is stretched to fit with a duration of 1.
        backgroundRegion.setRegionBasics(this, "background", this.width, this.height, this.offsetY, this.offsetX, zIndex);

        MediaOptions options = new MediaOptions();
        options.setOption("uri", this.backgroundImage);
        options.setOption("scaleType", "stretch");

        MediaWidget imageWidget = new ImageElement();
        imageWidget.player = this.player;
        imageWidget.scene = this.displayManager;
        imageWidget.init(backgroundRegion, "background", "image", this.width, this.height, this.offsetY, this.offsetX, 1, false, options);
        backgroundRegion.addMedia(imageWidget);
        this.regions.add(backgroundRegion);
    }

    /**
     * Executes a shell command widget with the given widgetId
     * @param widgetId
     */
    public final void executeShellCommand(final int widgetId) {
        MediaWidget w = this.drawer.findMediaById(widgetId);
        // Only a drawer widget with the "shellcommand" tag is run; any other id or tag is logged
        // and ignored.
        if (w == null || !w.mediaTag.equals("shellcommand")) {
            Logger.tag("XFA:Layout").debug("executeWidget: not a shell command, widgetId: ", widgetId);
            return;
        }
        else {
            ((ShellCommandWidget) w).executeCommand();
        }
    }

    public final void previousRegion(final int regionId) {
        for (Region region : this.regions) {
            if (!region.regionId.equals(regionId + ""))
                continue;

            // A region with at most one media just reloads; otherwise it steps back one position
            // with wrap-around, so sequence 0 with four media goes to index 3.
            if (region.mediaCount <= 1) {
                new Handler().post(region.preLoadTask);
            } else {
                int wI = region.sequence - 1;
                // If wI is less than 0, use the last media index
                if (wI < 0) {
                    wI = region.mediaList.size() - 1;
                }

                region.changeToSequence(wI, 0);
            }
        }
    }

    /**
     * Calculate the scaling for this layout
     */
    public final void computeScale() {
        // Work out the scaling required.
        this.scale = Math.min(this.viewport.width / (double) this.width, this.viewport.height / (double) this.height);

        // The smaller of the two ratios keeps the aspect ratio; 1920x1080 into 1280x1024 gives
        // 0.667 against 0.948, so 0.667 is used. A zero ratio, as from a zero viewport side, falls
        // back to 1.0.
        if (this.scale == 0) {
            this.scale = 1.0;
        }

        // Adjust layout height and width and compute the x and y offset within the main window.
        this.width = (int) (width * this.scale);
        this.height = (int) (height * this.scale);

        int offsetX = 0;
        int offsetY = 0;

        try {
            // Continuing the example, width becomes 1280 and height 720, so offsetX is 0 and
            // offsetY is (1024 - 720) / 2 = 152.
            offsetX = Math.abs(this.viewport.width - this.width);
            offsetY = Math.abs(this.viewport.height - this.height);
            offsetX = (offsetX != 0) ? offsetX / 2 : 0;
            offsetY = (offsetY != 0) ? offsetY / 2 : 0;
        } catch (Exception e) {

        }

        // The viewport's own top and left are added so the centred layout sits inside the viewport
        // rather than at the window origin.
        this.offsetY = this.viewport.top + offsetY;
        this.offsetX = this.viewport.left + offsetX;
    }

    /**
     * Immediately expire all media in this layout
     */
    public final void expireAll() {
        // Sets the layout flag, then gives every region and every widget in their media lists an
        // expiryDelay of 10000.
        this.expired = true;

        for (Region r : this.regions) {
            r.expiryDelay = 10000;

            for (MediaWidget m : r.mediaList) {
                m.expiryDelay = 10000;
            }
        }
    }

    @Override
    public final String toString() {
        return "Layout: " + this.layoutId;
    }

}
