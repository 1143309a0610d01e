/*
 * Reads the cached schedule.xml into layout items, global dependants, commands and the active
 * actions, then filters and orders those layouts for playback. loadFromFile clears and refills the
 * lists, with parseScheduleItem building each LayoutSpec and loadActions keeping only the
 * in-window, in-fence, top-ranked actions. addLayouts then appends synthetic fixed layouts, so it
 * must run after a load or the clear at the start of loadFromFile drops them. getValidSchedules
 * filters schedules by date window, hourly play cap, geofence and file verification. Its output
 * feeds the static helpers and resolveNormalAndInterrupts, which builds an hour-long playlist.
 * These steps write sequenceIndex, lastIndex, alternatives, canRun and allowStart onto the shared
 * LayoutSpec objects, so results depend on earlier calls.
 */
package app.diagnostics;

import android.content.Context;

import com.cocoahero.android.geojson.Point;
import app.util.AppHelpers;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import actions.LayoutAction;
import adspace.AdspaceExchangeManager;
import app.ads.InvalidScheduleException;
import app.schedule.LayoutChangeAction;
import app.stats.LogEntry;
import app.wifi.ScheduledCommand;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import logging.Logger;
import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import xmds.AppSettings;
import xmds.ErrorReporter;

/**
 * Holds what loadFromFile reads from schedule.xml: layouts, commands, actions and global
 * dependants. The other methods derive playable lists from these, and several of them write flags
 * and counters back onto the shared LayoutSpec objects.
 */
public final class ScheduleManager {
    public final ArrayList<String> globalDependants;
    public final ArrayList<LayoutSpec> schedules;
    public final ArrayList<LayoutAction> actions;
    public final ArrayList<ScheduledCommand> commands;
    /**
     * Every date in the schedule XML and in command elements must match this pattern, for example
     * "2024-03-01 08:30:00", or Joda's parse throws.
     */
    public final DateTimeFormatter dateFormatter;
    public final Context context;
    public final AdspaceExchangeManager adspaceManager;
    public final StatManager playCounter;
    public LayoutSpec defaultItem;
    /**
     * A schedule whose layoutId equals this value skips file verification in getValidSchedules
     * unless AppSettings.forceValidation is set; 0 until assigned elsewhere.
     */
    public int currentLayoutId;

    /**
     * File cache access and log entries in this class all go through the application context
     * rather than the one passed in.
     */
    public final Context getContext() {
        return context.getApplicationContext();
    }

    public ScheduleManager(Context context, AdspaceExchangeManager mgr, StatManager counter, LayoutSpec defaultSchedule) {
        this.globalDependants = new ArrayList<>();
        this.schedules = new ArrayList<>();
        this.commands = new ArrayList<>();

        this.actions = new ArrayList<>();

        this.dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        this.currentLayoutId = 0;
        this.context = context;
        this.adspaceManager = mgr;
        this.playCounter = counter;
        this.defaultItem = defaultSchedule;
    }

    /**
     * Returns the earliest boundary among the given schedules, capped at one day from now: the end
     * time of an item with allowStart, or the start time of an item without it. Example with now
     * at 10:00: A allowed and ending 12:00, B not allowed and starting 11:00, gives 11:00. With an
     * empty list, it gives now plus one day.
     */
    public static LocalDateTime findLatestValidTime(ArrayList<LayoutSpec> layouts) {
        LocalDateTime time = new LocalDateTime();
        LocalDateTime maxTime = new LocalDateTime().plusDays(1);
        for (LayoutSpec schedule : layouts) {
            // A schedule starting more than 50 years back or ending more than 50 years ahead
            // counts as open-ended and never sets the boundary.
            boolean isOutOfRange = schedule.fromDate.isBefore(new LocalDateTime().minusYears(50)) || schedule.toDate.isAfter(new LocalDateTime().plusYears(50));
            // Schedules whose end already passed are ignored.
            if (!isOutOfRange && !schedule.toDate.isBefore(time)) {
                if (schedule.allowStart && schedule.toDate.isBefore(maxTime)) {
                    maxTime = schedule.toDate;
                } else if (!schedule.allowStart && schedule.fromDate.isBefore(maxTime)) {
                    maxTime = schedule.fromDate;
                }
            }
        }
        return maxTime;
    }

    /**
     * Looks only at items with useSequence. If any of those are also fixed, all fixed ones are
     * returned whatever their rank. Otherwise the items sharing the highest rank are returned,
     * numbered 1, 2, … in sequenceIndex. Example: ranks 2, 5, 5 give the two rank-5 items with
     * indices 1 and 2. Ranks below 1 never beat the starting priority of 0, and rank 0 items stay
     * in only until a positive rank appears.
     */
    public static ArrayList<LayoutSpec> selectTopPriority(ArrayList<LayoutSpec> layouts) {
        ArrayList<LayoutSpec> interrupts = new ArrayList<>();
        ArrayList<LayoutSpec> fixed = new ArrayList<>();
        int priority = 0;
        for (LayoutSpec schedule : layouts) {
            if (schedule.useSequence  && schedule.isFixed) {
                fixed.add(schedule);
            }
            else if (schedule.useSequence) {
                if (schedule.rank > priority) {
                    // Raising the bar drops the earlier, lower-ranked items; they keep the
                    // sequenceIndex they were already given.
                    interrupts.clear();
                    priority = schedule.rank;
                }
                if (schedule.rank == priority) {
                    schedule.sequenceIndex = interrupts.size() + 1;
                    interrupts.add(schedule);
                }
            }
        }
        return fixed.size() > 0 ? fixed : interrupts;
    }

    /**
     * The first ad-space layout for each adSpaceKey stands in the returned list, and later ones
     * with that key go only into its alternatives. Example: A(key k), B(no ad space), C(key k)
     * returns [A, B] with A.alternatives = [empty LayoutSpec, C].
     */
    public static ArrayList<LayoutSpec> groupCyclePlayback(ArrayList<LayoutSpec> layouts) {
        Hashtable<String, ArrayList<LayoutSpec>> hashtable = new Hashtable<>();
        // The "flat" entry collects the returned list; every other key holds the later members of
        // one ad-space group.
        hashtable.put("flat", new ArrayList<>());
        for (LayoutSpec schedule: layouts) {
            // Alternatives are cleared on every input item so repeated calls do not stack up old
            // group members.
            schedule.alternatives.clear();
            if (schedule.isAdSpace) {
                if (!hashtable.containsKey(schedule.adSpaceKey)) {
                    hashtable.get("flat").add(schedule);
                    hashtable.put(schedule.adSpaceKey, new ArrayList<>());
                } else {
                    hashtable.get(schedule.adSpaceKey).add(schedule);
                }
            } else {
                hashtable.get("flat").add(schedule);
            }
        }
        // Only group leaders are in "flat", so each group's list is attached once, to its first
        // item.
        for (LayoutSpec schedule : hashtable.get("flat")) {
            if (schedule.isAdSpace) {
                // An empty LayoutSpec always comes first in alternatives, ahead of the group members.
                schedule.alternatives.add(new LayoutSpec());
                schedule.alternatives.addAll(hashtable.get(schedule.adSpaceKey));
            }
        }
        return hashtable.get("flat");
    }

    /**
     * Builds one LayoutSpec from a schedule element. "layout" and "overlays" read their window,
     * priority and optional settings from attributes, while any other type gets a fixed window and
     * rank 0. The numeric "file" attribute is required, because DOM returns an empty string for a
     * missing attribute and parseInt then throws.
     */
    public final LayoutSpec parseScheduleItem(String type, Element node) {
        LayoutSpec schedule = new LayoutSpec();
        schedule.type = type;
        schedule.layoutId = Integer.parseInt(node.getAttribute("file"));
        // Example: file="12" gives fileName "12.xlf".
        schedule.fileName = schedule.layoutId + ".xlf";
        schedule.isFixed = false;
        // Only the default layout gets retryOnFail. getValidSchedules then skips its date check,
        // and resolveNormalAndInterrupts uses it as the fallback.
        schedule.retryOnFail = schedule.type.equals("default");

        String dependentsStr = node.getAttribute("dependents");
        if (!Strings.isNullOrEmpty(dependentsStr))
        {
            // A comma list such as "a.png,b.mp4" becomes two tags; surrounding spaces are kept as
            // part of each tag.
            schedule.tags =  new ArrayList<>(Arrays.asList(dependentsStr.split(",")));
        }
        else
        {
            schedule.tags = new ArrayList<>();
        }
        if (type.equals("layout") || type.equals("overlays")) {

            // A malformed date throws out of this method, and loadFromFile's general catch then
            // ends the whole load.
            schedule.fromDate = dateFormatter.parseLocalDateTime(node.getAttribute("fromdt"));
            schedule.toDate = dateFormatter.parseLocalDateTime(node.getAttribute("todt"));

            schedule.rank = Integer.parseInt(node.getAttribute("priority"));
            schedule.scheduleId = Integer.parseInt(node.getAttribute("scheduleid"));
            // Only overlays get useSequence, which is what selectTopPriority picks and
            // resolveNormalAndInterrupts excludes.
            schedule.useSequence = type.equals("overlays");
            schedule.targetUrl = node.getAttribute("syncEvent");
            // A syncEvent of "0" means none and is stored as an empty string.
            if (schedule.targetUrl.equals("0"))
            {
                schedule.targetUrl = "";
            }

            // Optional attributes; when they are absent, the LayoutSpec defaults stand.
            if (node.hasAttribute("shareOfVoice")) {
                // repeatCount is later compared against accumulated seconds of play in
                // resolveNormalAndInterrupts, so it acts as a per-hour time budget.
                schedule.repeatCount = Integer.parseInt(node.getAttribute("shareOfVoice"));
            }

            if (node.hasAttribute("duration")) {
                schedule.cachedDuration = Integer.parseInt(node.getAttribute("duration"));
            }

            // The geofence is set only when both attributes are present; isGeoAware must equal 1
            // to turn it on.
            if (node.hasAttribute("isGeoAware") && node.hasAttribute("geoLocation"))
            {
                schedule.hasGeoFence = Integer.parseInt(node.getAttribute("isGeoAware")) == 1;
                schedule.geoRule = node.getAttribute("geoLocation");
            }

            if (node.hasAttribute("cyclePlayback")) {
                try {
                    // The three reads share one try, so a bad playCount leaves isAdSpace and
                    // adSpaceKey already set while maxPlays keeps its default.
                    schedule.isAdSpace = Integer.parseInt(node.getAttribute("cyclePlayback")) == 1;
                    schedule.adSpaceKey = node.getAttribute("groupKey");
                    schedule.maxPlays = Integer.parseInt(node.getAttribute("playCount"));
                } catch (NumberFormatException ex) {
                    Logger.tag("XFA:ScheduleManager").error("getScheduleItemFromElement: invalid cycle playback configuration.");
                }
            }

            if (node.hasAttribute("maxPlaysPerHour")) {
                try {
                    // attempts caps plays per hour; getValidSchedules compares it with the
                    // StatManager count, and 0 or less means no cap.
                    schedule.attempts = Integer.parseInt(node.getAttribute("maxPlaysPerHour"));
                } catch (NumberFormatException ex) {
                    Logger.tag("XFA:ScheduleManager").error("getScheduleItemFromElement: invalid maxPlaysPerHour.");
                }
            }
        } else {
            // The default layout lands here; its fixed window is not checked, because retryOnFail
            // bypasses the date test.
            schedule.fromDate = dateFormatter.parseLocalDateTime("2000-01-01 00:00:00");
            schedule.toDate = dateFormatter.parseLocalDateTime("2020-01-01 00:00:00");
            schedule.rank = 0;
            schedule.scheduleId = -1;
            schedule.useSequence = false;
        }

        // Child <dependents> elements add each element child's text to the tags, after any tags
        // from the attribute.
        NodeList child = node.getChildNodes();
        for (int i = 0; i < child.getLength(); i++) {
            Node ele = child.item(i);
            if (ele instanceof Element && ele.getNodeName().equals("dependents")) {
                NodeList innerChilds = ele.getChildNodes();
                for (int j = 0; j < innerChilds.getLength(); j++) {
                    Node innerNode = innerChilds.item(j);
                    if (innerNode instanceof Element) {
                        schedule.tags.add(innerNode.getTextContent());
                    }
                }

            }
        }

        return schedule;
    }

    /**
     * Always clears schedules, commands, actions and globalDependants. A missing file is logged
     * and the lists stay empty. Only a SAXParseException reaches the caller, as
     * InvalidScheduleException. Any other failure is logged and keeps whatever was parsed before
     * it.
     */
    public final void loadFromFile() throws InvalidScheduleException
    {
        try
        {
            schedules.clear();
            commands.clear();
            globalDependants.clear();

            actions.clear();

            FileCache cs = FileCache.getInstance(getContext());
            // A missing file throws FileNotFoundException, handled below with the lists already
            // cleared.
            FileInputStream file = cs.openFile(getContext(), "schedule.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Leave external entities unresolved where the parser allows it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the platform parser does not offer these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            try {
                // The finally block closes the stream even when parsing throws.
                doc = db.parse(new InputSource(file));
            } finally {
                file.close();
            }
            Node root = doc.getDocumentElement();
            NodeList nodes = root.getChildNodes();
            // Only direct children of the root are read; text and comment nodes are skipped.
            for (int i = 0; i < nodes.getLength(); i++) {

                Node child = nodes.item(i);

                if (!(child instanceof Element))
                    continue;

                final Element ele = (Element) child;
                final String tagName = ele.getTagName();

                // Tag names map to small codes; unknown tags keep -1 and match no case below, so
                // they are ignored.
                int actionType =  -1;
                switch (tagName){
                    case "layout":
                        actionType = 0;
                        break;
                    case "default":
                        actionType = 1;
                        break;
                    case "dependants":
                        actionType =  2;
                        break;
                    case "command":
                        actionType =  3;
                        break;
                    case "overlays":
                        actionType =  4;
                        break;
                    case "actions":
                        actionType =  5;
                        break;
                }

                switch (actionType) {
                    case 0:
                    case 1:
                        // "layout" and "default" both become schedule items, with the tag name as
                        // their type.
                        schedules.add(parseScheduleItem(tagName, ele));
                        break;
                    case 2:
                        try {
                            // A later <dependants> element replaces an earlier one. A failure here
                            // is reported at level 1 and loading continues.
                            globalDependants.clear();
                            NodeList children = ele.getChildNodes();
                            for (int j = 0; j < children.getLength(); j++) {
                                Node innerNode = children.item(j);
                                if (innerNode instanceof Element) {
                                    globalDependants.add(innerNode.getTextContent());
                                }
                            }
                        }
                        catch(Exception ex){
                            ErrorReporter.sendLog(new LogEntry(getContext(), 1, "ScheduleManager - loadFromFile", "Unable to parse global dependants. Ex = " + ex.getMessage()), true);
                        }
                        break;
                    case 3:
                        final ScheduledCommand pending = new ScheduledCommand();
                        pending.label = ele.getAttribute("code");
                        // An unparseable date throws to the outer catch, which stops the load with
                        // the entries parsed so far.
                        pending.timestamp = dateFormatter.parseLocalDateTime(ele.getAttribute("date"));
                        commands.add(pending);
                        break;
                    case 4:
                        final NodeList children = ele.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {
                            Node innerNode = children.item(j);
                            if (!(innerNode instanceof Element))
                                continue;
                            // Each element child is parsed with type "overlays", whatever the
                            // child's own tag name.
                            schedules.add(parseScheduleItem(tagName, (Element) innerNode));
                        }
                        break;
                    case 5:
                        final NodeList grandchild = ele.getChildNodes();
                        // loadActions restarts its priority at 0, so a second <actions> element
                        // clears earlier actions on its first rank above 0.
                        loadActions(grandchild);
                        break;
                }
            }
        }
        catch (FileNotFoundException ex) {
            // Reported at level 2, and the lists stay empty.
            ErrorReporter.sendLog(new LogEntry(getContext(), 2, "XFA:ScheduleManager", "The Schedule has not been downloaded yet."), true);
        }
        catch (SAXParseException ex){
            String error_msg = "The Schedule has been downloaded, but it is invalid. E = " + ex.getMessage();
            ErrorReporter.sendLog(new LogEntry(getContext(), 1, "XFA:ScheduleManager", error_msg), true);
            throw new InvalidScheduleException();
        }
        catch (Exception ex) {
            ErrorReporter.sendLog(new LogEntry(getContext(), "XFA:ScheduleManager", ex.getMessage()), true);
        }
    }

    /**
     * For each action that is not interruptible, appends a fixed layout with scheduleId -1 and
     * rank 0, starting just before the action and lasting a year. Being fixed, a non-serviced one
     * skips the date check in getValidSchedules. A serviced one has useSequence, so
     * selectTopPriority returns it in the fixed list ahead of any rank.
     */
    public final void addLayouts(ArrayList<LayoutChangeAction> actions)
    {
        for (LayoutChangeAction act : actions){
            if (act.interruptible)
                continue;
            LayoutSpec fake = new LayoutSpec();
            fake.type = "layout";
            fake.layoutId = act.scheduleId;
            fake.fileName = fake.layoutId + ".xlf";
            // One second earlier, so that the strict isAfter(fromDate) test in getValidSchedules
            // already passes at exactly startTime.
            fake.fromDate = act.startTime.minusSeconds(1);
            fake.toDate = act.startTime.plusYears(1);
            fake.rank = 0;
            fake.isFixed = true;
            fake.scheduleId = -1;
            fake.actionDuration = act.duration;
            fake.useSequence = act.serviced;
            this.schedules.add(fake);
        }
    }

    /**
     * Adds to actions the elements whose window holds now, that pass any enabled geofence and that
     * share the highest rank. A node that fails to parse is logged and skipped. Ranks below 1
     * never replace the starting priority of 0, so they are kept only while no positive rank has
     * been seen.
     */
    public final void loadActions(NodeList actionNodes)
    {
        int priority = 0;
        LocalDateTime dt = new LocalDateTime();
        for(int i = 0; i < actionNodes.getLength(); i++) {
            Node nNode = actionNodes.item(i);
            if (nNode instanceof Element) {
                try {
                    final Element eElement = (Element) nNode;
                    final LocalDateTime fromDate = dateFormatter.parseLocalDateTime(eElement.getAttribute("fromdt"));
                    final LocalDateTime toDate = dateFormatter.parseLocalDateTime(eElement.getAttribute("todt"));
                    final int rank = Integer.parseInt(eElement.getAttribute("priority"));
                    // Both ends are strict: an action whose fromdt or todt equals now is skipped.
                    if (!dt.isAfter(fromDate) || !dt.isBefore(toDate))
                        continue;
                    boolean isGeoAware = eElement.hasAttribute("isGeoAware") && eElement.hasAttribute("geoLocation");
                    if (isGeoAware){
                        boolean enabled = Integer.parseInt(eElement.getAttribute("isGeoAware")) == 1;
                        String rule = eElement.getAttribute("geoLocation");
                        if (enabled)
                        {
                            // An enabled geofence needs a location fix and a non-empty rule,
                            // otherwise the action is skipped.
                            if (!LocationState.hasFix || Strings.isNullOrEmpty(rule))
                                continue;

                            if (!AppHelpers.isInGeoFence(
                                    new Point(
                                            LocationState.lastLocation.getLatitude(),
                                            LocationState.lastLocation.getLongitude(),
                                            LocationState.lastLocation.getAltitude()),
                                    rule))
                                continue;
                        }
                    }
                    if (rank > priority) {
                        actions.clear();
                        priority = rank;
                    }
                    if (rank == priority) {
                        actions.add(LayoutAction.fromElement(eElement));
                    }
                }
                catch (Exception ex){
                    Logger.tag("XFA:ScheduleManager").error("loadFromFile: failed to create action from node, e = %s", ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns the schedules that may run now and sets canRun on exactly those. Each item must
     * pass, in order, the date window, the hourly play cap, the geofence and file verification of
     * the layout and its tags.
     */
    public final ArrayList<LayoutSpec> getValidSchedules() {

        LocalDateTime dt = new LocalDateTime();
        ArrayList<LayoutSpec> validSchedules = new ArrayList<>();

        for (LayoutSpec schedule : schedules)
        {

            // Cleared first so an item dropped by any check below does not keep a stale canRun
            // from an earlier call.
            schedule.canRun = false;

            // The window is skipped for the default item and for fixed items without useSequence,
            // such as non-serviced ones from addLayouts.
            if (!schedule.retryOnFail && (!schedule.isFixed || schedule.useSequence) && !(dt.isAfter(schedule.fromDate) && dt.isBefore(schedule.toDate)))
                continue;

            // Example: attempts 4 with 4 plays counted this hour skips the item; attempts 0 never
            // limits.
            if (schedule.attempts > 0 && playCounter.getPlayCount(schedule.scheduleId) >= schedule.attempts){
                Logger.tag("XFA:ScheduleManager").info("parseSchedule: hourly play count met");
                continue;
            }

            try {
                // A malformed geo rule surfaces as JSONException and excludes the item.
                if (!schedule.isInGeoFence())
                    continue;
            }
            catch (JSONException ex){
                Logger.tag("XFA:ScheduleManager").error("parseSchedule: Invalid GeoJSON. e = %s", ex.getMessage());
                continue;
            }

            // allowStart is set before file verification, so an item whose files fail still has
            // it, and findLatestValidTime uses its end time.
            schedule.allowStart = true;

            boolean isVerified = false;
            // The layout now showing skips verification unless forced. Any other layout needs its
            // .xlf and every tag verified, and the first failing tag is logged and ends the check.
            if (AppSettings.forceValidation || schedule.layoutId != currentLayoutId) {
                isVerified = FileCache.getInstance(getContext()).verifyFile(getContext(), schedule.fileName);
                if (isVerified && schedule.tags != null) {
                    for (String tag : schedule.tags) {
                        if (!FileCache.getInstance(getContext()).verifyFile(getContext(), tag)) {
                            isVerified = false;
                            ErrorReporter.sendLog(new LogEntry(getContext(), 2, "XFA:ScheduleManager", "Invalid Dependent for " + schedule.type + "-" + schedule.getKey() + ". Dependent = " + tag), true);
                            break;
                        }
                    }
                }
            }
            else{
                ErrorReporter.sendLog(new LogEntry(getContext(), 2, "XFA:ScheduleManager", "Skipping validity check on current layout: " + this.currentLayoutId), true);
                isVerified = true;
            }
            if (isVerified){
                schedule.canRun = true;
                validSchedules.add(schedule);
            }
        }

        return validSchedules;
    }

    public final LayoutSpec resolveAdspaceItem() {
        // Drop ads whose last fill is too old, refill when needed
        if (adspaceManager.lastRequestTime.isBefore(new LocalDateTime().minusHours(1)) && adspaceManager.ads.size() > 0) {
            Logger.tag("AdspaceExchangeManager").warn("configure: clearing ads as last fill date is too old");
            adspaceManager.ads.clear();
        }
        if (adspaceManager.ads.size() > 0 && adspaceManager.sov > 0) {
            Logger.tag("AdspaceExchangeManager").info("configure: we do not need to configure this time around");
        } else if (adspaceManager.lastRequestTime.isBefore(new LocalDateTime().minusMinutes(3))) {
            adspaceManager.refreshAds(true);
        }
        // Builds a synthetic item with repeatCount set to the share of voice and cachedDuration to
        // the average ad length. It returns null when sov is 0 or less.
        if (adspaceManager.sov > 0) {
            Logger.tag("AdspaceExchangeManager").info("resolveSpot: shareOfVoice: %s", adspaceManager.sov);
            int sov = adspaceManager.sov;
            LayoutSpec splashItem;
            if (sov <= 0) {
                splashItem = null;
            } else {
                int avgDuration = adspaceManager.avgDuration;
                splashItem = new LayoutSpec();
                splashItem.isAxe = true;
                splashItem.type = "layout";
                // Ids of -1 and fileName "axe" mark an item with no layout file of its own; isAxe
                // flags it for callers.
                splashItem.layoutId = -1;
                splashItem.scheduleId = -1;
                splashItem.fileName = "axe";
                splashItem.isFixed = false;
                splashItem.useSequence = false;
                splashItem.rank = 0;
                splashItem.retryOnFail = false;
                splashItem.allowStart = true;
                splashItem.cachedDuration = avgDuration;
                splashItem.repeatCount = sov;
                // The window runs from midnight today for one year.
                splashItem.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
                splashItem.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
                splashItem.hasGeoFence = false;
                splashItem.geoRule = null;
                splashItem.canRun = true;
            }
            if (splashItem != null){
                Logger.tag("XFA:ScheduleManager").info("Resolved adspace exchange schedule item - sov: %s, duration: %s", splashItem.repeatCount, splashItem.cachedDuration);
                return splashItem;
            }
        }
        return null;
    }

    /**
     * Splits the candidates into interrupts (items passing hasId) and normals (items failing it),
     * keeping the top-ranked of each. Overlays, the default and fixed items are excluded from
     * both. With no interrupts, only normals are returned. Otherwise the interrupts play out their
     * share-of-voice seconds, normals fill the rest of 3600 seconds, and the two are interleaved
     * into one list.
     */
    public final ArrayList<LayoutSpec> resolveNormalAndInterrupts(ArrayList<LayoutSpec> interrupts, LayoutSpec axeItem) {
        // 1. Highest priority interrupt layouts and highest priority normal layouts
        ArrayList<LayoutSpec> serviceables = new ArrayList<>();
        // Starting at 0 means rank 0 items stay in only until a positive rank appears, and
        // negative ranks never enter.
        int priority = 0;
        for (LayoutSpec s : interrupts) {
            if (!s.useSequence && !s.retryOnFail && !s.isFixed && s.hasId()) {
                if (s.rank > priority) {
                    serviceables.clear();
                    priority = s.rank;
                }
                if (s.rank == priority) {
                    s.sequenceIndex = serviceables.size() + 1;
                    serviceables.add(s);
                }
            }
        }
        ArrayList<LayoutSpec> normals = new ArrayList<>();
        int normalPriority = 0;
        for (LayoutSpec s : interrupts) {
            if (!s.useSequence && !s.retryOnFail && !s.hasId() && !s.isFixed) {
                if (s.rank > normalPriority) {
                    normals.clear();
                    normalPriority = s.rank;
                }
                if (s.rank == normalPriority) {
                    s.sequenceIndex = normals.size() + 1;
                    normals.add(s);
                }
            }
        }

        // 2. Serviceables compensation for share of voice
        if (axeItem != null) {
            int totalSov = 0;
            for (LayoutSpec item : serviceables)
                totalSov += item.repeatCount;
            Logger.tag("XFA:ScheduleManager").info("resolveNormalAndInterrupts: reducing AXE SOV by total interrupt SOV: %s", totalSov);
            // The ad item's share is reduced by the interrupts' total. Example: ad 600 with
            // interrupts of 300 and 200 leaves 100, so it is added; 600 or more in interrupts
            // drops it.
            axeItem.repeatCount = axeItem.repeatCount - totalSov;
            if (axeItem.repeatCount > 0) {
                serviceables.add(axeItem);
            }
        }

        // 3. Without interrupts the normal layouts play alone
        if (serviceables.size() > 0) {

            // Fall back to the default layout, or a splash item
            if (normals.size() <= 0) {
                // The first retryOnFail item in the input is used, else
                // LayoutSpec.createSplashItem(), so normals is never empty past this point.
                LayoutSpec fallback = null;
                for (LayoutSpec s : interrupts) {
                    if (s.retryOnFail) {
                        fallback = s;
                        break;
                    }
                }
                if (fallback == null)
                    fallback = LayoutSpec.createSplashItem();
                normals.add(fallback);
            }

            ArrayList<LayoutSpec> interruptPlaylist = new ArrayList<>();
            ArrayList<LayoutSpec> normalsPlaylist = new ArrayList<>();
            ArrayList<LayoutSpec> playlist = new ArrayList<>();
            int timestamp = 0;
            int index = 0;
            int max = 3600;
            int segment;
            boolean repeat = false;
            // Round-robin over serviceables: each turn adds the item's duration to its lastIndex
            // until it reaches repeatCount. The loop ends after a full pass in which none is below
            // its count. Example: repeatCount 120 with 50-second plays gives three entries and
            // lastIndex 150. lastIndex is not reset here, so counts carry over between calls on
            // the same objects.
            while (!repeat) {
                if (index >= serviceables.size()) {
                    repeat = true;
                    for (LayoutSpec s : serviceables) {
                        if (s.lastIndex < s.repeatCount) {
                            repeat = false;
                            break;
                        }
                    }
                    index = 0;
                }
                LayoutSpec scheduleItem = serviceables.get(index);
                if (scheduleItem.lastIndex < scheduleItem.repeatCount) {
                    segment = scheduleItem.getDuration(getContext());
                    scheduleItem.lastIndex += segment;
                    timestamp += segment;
                    interruptPlaylist.add(scheduleItem);
                }
                index++;
            }

            // interrupts already fill the hour
            if (timestamp >= max)
                return serviceables;

            // fill the rest of the hour with normal layouts
            int offset = max - timestamp;
            int counter = 0;
            // Normals fill the remaining seconds round-robin, and the last one may overshoot.
            // Example: 200 seconds left with 90-second normals adds three entries.
            while (offset > 0) {
                if (counter >= normals.size())
                    counter = 0;
                segment = normals.get(counter).getDuration(getContext());
                offset -= segment;
                normalsPlaylist.add(normals.get(counter));
                counter++;
            }

            // interleave the interrupts with the normal layouts
            int duration = 0;
            int page = 0;
            int interruptIndex = 0;
            counter = 0;
            // Both lists are spread over scale pages, with a normal every primaryInterval pages
            // and an interrupt every audioInterval pages; a normal comes first when both fall on
            // the same page. Example: 3 interrupts and 6 normals give scale 6, a normal on every
            // page and interrupts on pages 0, 2 and 4.
            int scale = Math.max(interruptPlaylist.size(), normalsPlaylist.size());
            int primaryInterval = (int)Math.ceil((1.0 * scale) / (1.0 * normalsPlaylist.size()));
            int audioInterval = (int)Math.floor((1.0 * scale) / (1.0 * interruptPlaylist.size()));
            while (page < scale) {
                if (page % primaryInterval == 0) {
                    if (counter >= normalsPlaylist.size())
                        counter = 0;
                    playlist.add(normalsPlaylist.get(counter));
                    segment = normalsPlaylist.get(counter).cachedDuration;
                    // This count uses cachedDuration, with 60 seconds when it is 0 or less, rather
                    // than getDuration as above, so totals can differ from the fill step.
                    duration += segment <= 0 ? 60 : segment;
                    counter++;
                }
                if (page % audioInterval == 0) {
                    if (interruptIndex < interruptPlaylist.size()) {
                        playlist.add(interruptPlaylist.get(interruptIndex));
                        segment = interruptPlaylist.get(interruptIndex).cachedDuration;
                        duration += segment <= 0 ? 60 : segment;
                        interruptIndex++;
                    }
                }
                page++;
            }

            // top up to a full hour with normal layouts
            while (duration < max) {
                if (counter >= normalsPlaylist.size())
                    counter = 0;
                playlist.add(normalsPlaylist.get(counter));
                segment = normalsPlaylist.get(counter).cachedDuration;
                duration += segment <= 0 ? 60 : segment;
                counter++;
            }
            return playlist;
        }
        // Without interrupts, only the top-ranked normals are returned, which may be empty.
        return normals;
    }

}
