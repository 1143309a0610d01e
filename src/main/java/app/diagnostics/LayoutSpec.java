/*
 * Describes one schedule entry: the layout to play, its schedule and dates, ad-space rotation and
 * geofence data. Identity comes from getKey, which equals and hashCode use, so schedule lookups
 * match entries by field values rather than by object. Two factories build fixed entries for a
 * direct layout change and for the splash, and getDuration and isInGeoFence cache their results on
 * the instance.
 */
package app.diagnostics;

import org.json.JSONException;

import android.content.Context;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import app.util.AppHelpers;

public final class LayoutSpec {
    public boolean allowStart;

    public int attempts;

    public ArrayList<String> tags;

    public Point geoPoint;

    public String type;

    /**
     * 0 or less means not yet looked up; getDuration fills it.
     */
    public int cachedDuration;

    /**
     * Null until the first getKey call, which builds and stores it.
     */
    public String cachedKey;

    public int lastIndex;

    public String fileName;

    /**
     * Result of the last geofence test; true until a test has run.
     */
    public boolean geoMatch;

    public boolean hasGeoFence;

    public int repeatCount;

    public String geoRule;

    public boolean interruptible;

    public String layoutCode;

    public boolean retryOnFail;

    public LocalDateTime toDate;

    public int layoutId;

    public int scheduleId;

    public boolean isFixed;

    public int rank;

    public LocalDateTime fromDate;

    public String targetUrl;

    public boolean useSequence;

    public int sequenceIndex;

    /**
     * Set by LayoutManager.setNextLayout after each construction attempt.
     */
    public boolean canRun;

    public boolean isAdSpace;

    public String adSpaceKey;

    /**
     * Plays of the current ad-space version before rotation moves on to the next alternative.
     */
    public int maxPlays;

    /**
     * Index 0 is never read by the rotation, since version 0 plays this spec itself.
     */
    public ArrayList<LayoutSpec> alternatives;

    /** The ad-space ("axe") item, which plays an ad from the ad exchange. */
    public boolean isAxe;

    /** How long a layout added by a change action plays, in seconds. */
    public int actionDuration;

    public int campaignId;

    public LayoutSpec() {
        this.cachedDuration = 0;
        this.cachedKey = null;
        this.type = null;
        this.fileName = null;
        this.tags = null;
        this.sequenceIndex = 0;
        this.repeatCount = 0;
        this.cachedDuration = 0;
        this.layoutCode = "0";
        this.targetUrl = "";
        this.geoRule = "";
        this.geoMatch = true;
        this.interruptible = false;
        this.isAdSpace = false;
        this.adSpaceKey = "";
        this.maxPlays = 0;
        this.alternatives = new ArrayList<>();
        this.attempts = 0;
        this.canRun = false;
        this.lastIndex = 0;
    }

    /**
     * Entry for a direct layout change: scheduleId 0, file named from the id (42 gives "42.xlf"),
     * valid from midnight today for one year, and cachedDuration 10, so getDuration skips the
     * lookup.
     */
    public static LayoutSpec createLayoutItem(int layoutId) {
        LayoutSpec item = new LayoutSpec();
        item.type = "layout";
        item.layoutId = layoutId;
        item.scheduleId = 0;
        item.fileName = layoutId + ".xlf";
        item.isFixed = false;
        item.useSequence = false;
        item.rank = 0;
        item.retryOnFail = true;
        item.allowStart = true;
        item.cachedDuration = 10;
        item.fromDate = (new LocalDateTime()).withTime(0, 0, 0, 0);
        item.toDate = (new LocalDateTime()).withTime(0, 0, 0, 0).plusYears(1);
        item.canRun = true;
        return item;
    }

    /**
     * Same shape as createLayoutItem but with type "splash" and layoutId 0, the id replaceSchedule
     * treats as the splash.
     */
    public static LayoutSpec createSplashItem() {
        LayoutSpec item = new LayoutSpec();
        item.type = "splash";
        item.layoutId = 0;
        item.scheduleId = 0;
        item.fileName = "0.xlf";
        item.isFixed = false;
        item.useSequence = false;
        item.rank = 0;
        item.retryOnFail = true;
        item.allowStart = true;
        item.cachedDuration = 10;
        item.fromDate = (new LocalDateTime()).withTime(0, 0, 0, 0);
        item.toDate = (new LocalDateTime()).withTime(0, 0, 0, 0).plusYears(1);
        item.canRun = true;
        return item;
    }

    public final int getDuration(Context context) {
        // The lookup by layoutId runs only while no positive value is cached; a missing key or a
        // NullPointerException keeps 60. A looked-up 0 is stored but looked up again on the next
        // call.
        if (this.cachedDuration <= 0) {
            FileCache store = FileCache.getInstance(context);
            int i = this.layoutId;
            int duration = 60;
            try {
                if (store.lookup.containsKey(i))
                    duration = store.lookup.get(i);
            } catch (NullPointerException nullPointerException) {
            }
            this.cachedDuration = duration;
        }
        return this.cachedDuration;
    }

    public final boolean isInGeoFence() throws JSONException {
        // Without a fence the entry passes; with one but no location fix it fails. The rule is
        // evaluated again only when the fix differs from the last point tested.
        if (!this.hasGeoFence)
            return true;
        if (!LocationState.hasFix)
            return false;
        Point point = new Point(LocationState.scheduleLocation.getLatitude(), LocationState.scheduleLocation.getLongitude(), LocationState.scheduleLocation.getAltitude());
        if (this.geoPoint == null || !this.geoPoint.equals(point)) {
            this.geoMatch = AppHelpers.isInGeoFence(point, this.geoRule);
            this.geoPoint = point;
        }
        return this.geoMatch;
    }

    public final boolean hasId() {
        return (this.repeatCount > 0);
    }

    public final boolean isCanRun() {
        return this.canRun;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof LayoutSpec))
            return false;
        return ((LayoutSpec) other).getKey().equals(getKey());
    }

    @Override
    public final int hashCode() {
        return getKey().hashCode();
    }

    public final String getKey() {
        if (this.cachedKey == null) {
            // Joins schedule, type, layout, retry flag, dates, repeat count and layoutCode;
            // useSequence adds "_" and sequenceIndex, so the same layout at two positions differs.
            // It is cached on first call, so fields changed later do not change the key.
            this.cachedKey = this.scheduleId + this.type + this.layoutId + this.retryOnFail + this.fromDate + this.toDate + this.repeatCount + '_' + this.layoutCode;
            if (this.useSequence)
                this.cachedKey = this.cachedKey + '_' + this.sequenceIndex;
        }
        return this.cachedKey;
    }

}
