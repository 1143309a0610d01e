/*
 * Keeps a queue of VAST ads filled from an ad broker and from partner wrapper URLs, and hands ads
 * out one at a time. refreshAds asks the broker for ads, and requestAds parses the XML reply into
 * VastAd objects: inline ads are ready to use, while wrappers are either followed at once or left
 * queued as unresolved until an AdUnwrapEvent fills them in place. getAd takes a candidate from
 * getAvailableAd, checks it, and removes it from the queue in every outcome except while its file
 * is still downloading. EventBus links the steps: a new prefetch URL leads to prefetch, each ad
 * handed out leads to a top-up refresh, and an unresolved wrapper leads to unwrapping. Every
 * change to the ads list is made while holding lock.
 */
package adspace;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.DateUtils;

import app.diagnostics.FileCache;
import app.diagnostics.LocationState;
import app.schedule.AdFetchedEvent;
import app.schedule.AdLoadedEvent;
import app.schedule.AdUnwrapEvent;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import dates.formats.DateFormats;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ads.AdException;
import app.util.AppHelpers;

import com.google.gson.Gson;
import java.util.Map;

import tasks.DeferredTask;

import util.CreativeValidator;
import logging.Logger;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.alarms.AdspaceExchangeReceiver;

/**
 * Ads Manager
 * Takes care of validating and queuing ads from the Adspace Exchange
 */

public final class AdspaceExchangeManager {
    public final Context context;
    /**
     * Last value passed to setActive; only a change of this value starts or stops the scheduled
     * work.
     */
    public boolean active = false;
    /**
     * Set by requestAds when a wrapper reveals a new prefetch URL; refreshAds clears it and posts
     * AdLoadedEvent, which triggers prefetch.
     */
    public boolean adsChanged = false;
    /**
     * Stamped at the start of every refreshAds call, including calls that return without making a
     * request.
     */
    public LocalDateTime lastRequestTime;
    /**
     * Partner name to minimum seconds between wrapper requests, taken from the
     * xiboIsWrapperRateLimit extension and read by isRateLimited.
     */
    public final HashMap<String, Integer> rateLimits;
    /**
     * Partner name to the time requestAds last started a request for one of that partner's
     * wrappers.
     */
    public final HashMap<String, LocalDateTime> wrapperRequestTimes;
    /**
     * Extra prefetch sources from wrapper extensions, each a plain URL or a string of the form
     * url||innerPath||innerName; exact duplicates are not added.
     */
    public final ArrayList<String> prefetchUrls = new ArrayList<>();

    /**
     * Ad queue in arrival order; getAvailableAd serves from the front.
     */
    public final ArrayList<VastAd> ads = new ArrayList<>();
    /**
     * Separate from the monitor taken by the synchronized refreshAds, so a refresh's network call
     * does not block code that only needs lock.
     */
    public final Object lock = new Object();
    /**
     * Value of the broker's x-adspace-sov header; while it is positive and the queue is not empty,
     * an unforced refreshAds makes no request.
     */
    public int sov = 0;
    /**
     * Value of the broker's x-adspace-avg-duration header, falling back to 10 whenever a broker
     * reply lacks a parseable one.
     */
    public int avgDuration = 10;


    public AdspaceExchangeManager(Context context) {
        this.context = context;

        // Starts one day back, so the field holds a time earlier than any refresh made after
        // construction.
        lastRequestTime = new LocalDateTime().minusDays(1);

        // Create our rate limits
        rateLimits = new HashMap<>();
        // Empty until requestAds records a partner's first wrapper request, so isRateLimited
        // returns false for every partner until then.
        wrapperRequestTimes = new HashMap<>();
    }

    /**
     * Sends a GET to each error URL after filling its [TIMESTAMP] and [ERRORCODE] macros; for
     * example ...?code=[ERRORCODE] reported with 302 becomes ...?code=302. Each request blocks the
     * calling thread, and a failure is logged without stopping the remaining URLs. requestAds
     * passes 302 for a wrapper without a tag URI or nested too deep, 200 for a disallowed media
     * type, 202 for a duration mismatch and 303 when a follow-up yields no ad.
     */
    public static void reportErrors(ArrayList<String> errorUrls, int errorCode) {
        for (String url : errorUrls) {
            try {
                OkHttpClient client = InstallationState.createHttpClientBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .build();
                url = url
                        .replace("[TIMESTAMP]", new LocalDateTime().toString(DateFormats.TIMESTAMP))
                        .replace("[ERRORCODE]", errorCode + "");
                Logger.tag("AdspaceExchangeManager").debug("reportError: %s", url);
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                // Only the call's outcome matters; the body is closed unread so the connection is
                // released.
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (final Exception e) {
                // Not too worried, we couldn't report an error
                Logger.tag("AdspaceExchangeManager").error("reportError: %s. e = %s", url, e.getMessage());
            }
        }
    }

    /**
     * Downloads the creatives listed at url into the file cache. The reply is a JSON array: with
     * innerPath and innerName both set it is read as objects whose innerPath field holds the
     * download URL and whose innerName field names the file, otherwise as plain URLs named after
     * their last path segment. Every cache name gets an axe_ prefix, and only files the cache
     * cannot verify are queued. Any failure is logged and swallowed.
     */
    public final void batchPrefetch(HttpUrl url, String innerPath, String innerName) {
        Logger.tag("AdspaceExchangeManager").debug("batchPrefetch: %s", url.toString());

        try {
            OkHttpClient client = InstallationState.createHttpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            try {
                // A non-2xx status lands in the outer catch and is logged; the finally block still
                // closes the body.
                if (!response.isSuccessful() || response.body() == null)
                    throw new Exception("Prefetch failed: " + response.code());

                String json = response.body().string();

                // We want to collapse gracefully here.
                if (Strings.isNullOrEmpty(json)) {
                    // An empty body means nothing to fetch and is not treated as an error.
                    Logger.tag("AdspaceExchangeManager").debug("batchPrefetch: nothing to fetch");
                    return;
                }

                Gson fs = new Gson();

                // We are either expecting a List<Map> or a List<String>
                if (innerPath != null && innerName != null) {
                    // Example: with innerPath url and innerName id, an entry whose id is abc
                    // becomes the cache name axe_abc, downloaded from its url field.
                    List<Map> entries = fs.fromJson(json, new EntryListType().getType());
                    if (entries.size() > 0) {
                        for (Map entry : entries) {
                            // The cast throws if the field is not a JSON string, which ends the
                            // whole listing through the outer catch.
                            String fetchUrl = (String) entry.get(innerPath);
                            String name = "axe_" + entry.get(innerName);

                            // it might be this file already exists
                            if (!FileCache.getInstance(this.context).verifyFile(this.context, name)) {
                                // The download runs on ErrorReporter's file executor, so this loop
                                // only queues work and does not wait for files.
                                CreativeDownloader ft = new CreativeDownloader(this.context, fetchUrl, name);
                                ft.dispatcher = ErrorReporter.instance;
                                ft.dispatcher.fileExecutor.execute(ft);
                            }
                        }
                    }
                } else {
                    List<String> entries = fs.fromJson(json, new StringListType().getType());
                    if (entries.size() > 0) {
                        for (String fetchUrl : entries) {
                            // Example: a URL ending in /media/clip.mp4 is cached as axe_clip.mp4,
                            // so two URLs with the same last segment share one cache name.
                            String name = "axe_" + Uri.parse(fetchUrl).getLastPathSegment();

                            // it might be this file already exists
                            if (!FileCache.getInstance(this.context).verifyFile(this.context, name)) {
                                CreativeDownloader ft = new CreativeDownloader(this.context, fetchUrl, name);
                                ft.dispatcher = ErrorReporter.instance;
                                ft.dispatcher.fileExecutor.execute(ft);
                            }
                        }
                    } else {
                        Logger.tag("AdspaceExchangeManager").warn("batchPrefetch: Nothing to prefetch");
                    }
                }
            } finally {
                if (response.body() != null)
                    response.body().close();
            }
        } catch (final Exception e) {
            // Network, status and JSON errors all end here; the method returns normally.
            Logger.tag("AdspaceExchangeManager").error("batchPrefetch: e = %s", e.getMessage());
        }
    }

    /**
     * Asks the broker for more ads and appends them to the queue. Unless force is set, it returns
     * without a request while sov is positive and the queue holds ads. requestAds never throws, so
     * a failed request just adds nothing.
     */
    public final synchronized void refreshAds(boolean force) {
        lastRequestTime = new LocalDateTime();

        // Generate a URL and make a request, add the result to the ads queue
        if (!force && sov > 0 && this.ads.size() > 0)
            return;

        // Example: broker base B and hardware key K give B/vast/device/request/K with the server
        // address as ownerKey; lat and lng are added only with a location fix.
        HttpUrl.Builder builder = HttpUrl.parse(AppSettings.adBroker + "/vast/device").newBuilder()
                .addPathSegment("request")
                .addPathSegment(AppSettings.hardwareKey)
                .addQueryParameter("ownerKey", AppSettings.serverAddress);

        if (LocationState.hasFix) {
            builder.addQueryParameter("lat", LocationState.lastLocation.getLatitude() + "")
                    .addQueryParameter("lng", LocationState.lastLocation.getLongitude() + "");
        }

        ArrayList<VastAd> returned = this.requestAds(builder.build(), null);

        synchronized (lock) {
            // Appended without checking ids; removeAd later drops every entry sharing an id.
            this.ads.addAll(returned);

            if (this.adsChanged) {
                // Cleared before posting, so the next refresh posts only if it finds another new
                // prefetch URL.
                this.adsChanged = false;

                // Notify that the ads have changed
                EventBus.getDefault().post(new AdLoadedEvent());
            }
        }
    }

    /**
     * Hands out the next usable ad for a screen of the given size, or throws AdException. The
     * candidate must pass, in order, the geofence, a media type starting with video or image, an
     * aspect ratio equal to the screen's, a verified download and the CreativeValidator block
     * list. A candidate failing any check but the download one is removed, so the next call sees
     * the following ad.
     */
    public final VastAd getAd(int screenWidth, int screenHeight) throws AdException {
        // An empty queue fails at once, before any unwrap can be triggered.
        if (this.ads.size() <= 0)
            throw new AdException();

        VastAd ad;
        try {
            // May post AdUnwrapEvent as a side effect, even when it also returns an ad.
            ad = this.getAvailableAd();
        } catch (Exception e) {
            Logger.tag("AdspaceExchangeManager").warn("getAd: no ad returned, e = %s", e.getMessage());
            throw new AdException("No ad returned");
        }

        // Check we're within the geofence
        boolean withinGeoFence = false;
        // Ads without a geoFence extension pass; an ad with a fence but no location fix keeps
        // withinGeoFence false and is removed below as outside the fence.
        if (!ad.hasGeoFence) {
            withinGeoFence = true;
        } else if (LocationState.hasFix) {
            Point point = new Point(LocationState.lastLocation.getLatitude(), LocationState.lastLocation.getLongitude(), LocationState.lastLocation.getAltitude());
            try {
                // Only recalculate when the location has changed
                if (ad.lastPoint == null || !ad.lastPoint.equals(point)) {
                    // The result is cached on the ad together with the point, so a later call at
                    // the same position skips the test.
                    ad.geoActive = AppHelpers.isInGeoFence(point, ad.geoFenceXml);
                    ad.lastPoint = point;
                }
                // A JSONException from the fence data skips this line, leaving withinGeoFence
                // false.
                withinGeoFence = ad.geoActive;
            } catch (JSONException e) {
                Logger.tag("Ad").warn("isGeoActive: e = %s", e.getMessage());
            }
        }

        if (withinGeoFence) {
            // Example: video/mp4 gives mediaKind video and image/png gives image; any other type
            // queues a StatusReplyTask with code 0 and drops the ad.
            if (ad.mediaType.startsWith("video")) {
                ad.mediaKind = "video";
            } else if (ad.mediaType.startsWith("image")) {
                ad.mediaKind = "image";
            } else {
                AsyncTask.execute(new StatusReplyTask(this, ad, 0));
                this.removeAd(ad);
                throw new AdException("Type not recognised");
            }

            // Check our dimensions are ok
            if (((double) screenWidth / (double) screenHeight) != ((double) ad.width / (double) ad.height)) {
                // Exact double comparison: a 1920x1080 screen accepts a 1280x720 ad because both
                // quotients round to the same double, but rejects 1080x1920.
                AsyncTask.execute(new StatusDispatchTask(this, ad, 1));
                this.removeAd(ad);
                throw new AdException("Dimensions invalid");
            }

            // Are we downloaded? A partial file has no checksum yet, so it does not count.
            if (!FileCache.getInstance(this.context).verifyFile(this.context, ad.getFileName())) {
                // The ad stays queued and marked downloading, so a later call can return it once
                // the file verifies.
                ad.setDownloading(this.context, true);
                AsyncTask.execute(new StatusReplyTask(this, ad, 1));
                throw new AdException("Currently downloading");
            }

            // Check this file isn't faulty
            if (CreativeValidator.isBlocked(ad.getFileName())) {
                // If we're not on our last try, then put us back in the downloading set
                if (ad.faultCount <= 1) {
                    // With faultCount at 1 or less the ad is marked downloading again before
                    // removal; with more faults it is only removed.
                    ad.setDownloading(this.context, true);
                }

                AsyncTask.execute(new StatusDispatchTask(this, ad, 2));
                this.removeAd(ad);
                throw new AdException("Creative in fault state");
            }

            // Downloaded and not spotted as faulty, return this ad.
            ad.setDownloading(this.context, false);
            // Removing the returned ad means each ad is handed out once, and any queued copy with
            // the same id goes too.
            this.removeAd(ad);

            // Notify that an ad has been fetched
            EventBus.getDefault().post(new AdFetchedEvent());

            Logger.tag("AdspaceExchangeManager").debug("getAd: returning %s", ad.id);
            return ad;
        }

        // We can't get in, remove us from the ads list and throw
        AsyncTask.execute(new StatusDispatchTask(this, ad, 0));
        // The ad is dropped rather than kept for a later position.
        this.removeAd(ad);

        throw new AdException("Outside geofence");
    }

    /** New creatives are listed: fetch them into the library. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAdLoaded(AdLoadedEvent event) {
        // Runs on an EventBus background thread, so the blocking prefetch requests stay off the
        // poster's thread.
        prefetch();
    }

    /** An ad was taken from the queue: top the queue up. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAdFetched(AdFetchedEvent event) {
        refreshAds(false);
    }

    /** Resolves the wrappers in the queue into their ads; a wrapper that yields none is dropped. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAdUnwrap(AdUnwrapEvent event) {
        // Wrappers are collected under lock and requested after releasing it, so getAd and
        // removeAd are not held up by network calls.
        ArrayList<VastAd> wrappers = new ArrayList<>();
        synchronized (this.lock) {
            for (VastAd ad : this.ads) {
                // needsUnwrap marks a wrapper already claimed by a running handler, so overlapping
                // events do not request the same wrapper twice.
                if (ad.isWrapper && !ad.isValid && !ad.needsUnwrap) {
                    ad.needsUnwrap = true;
                    wrappers.add(ad);
                }
            }
        }
        for (VastAd wrapper : wrappers) {
            // requestAds writes the result into the wrapper object itself, which is already
            // queued, so the returned list only shows whether anything came back.
            if (requestFromUrl(wrapper.adTagUri, wrapper).isEmpty()) {
                removeAd(wrapper);
            }
            // Cleared so a wrapper that resolved to another wrapper can be followed by a later
            // event; a resolved ad has isValid set and is no longer picked.
            wrapper.needsUnwrap = false;
        }
    }

    /**
     * Returns the first queued ad that is not an unresolved wrapper, and posts AdUnwrapEvent when
     * the scan passes an unresolved wrapper no handler has claimed. Example: with W1, A2, W3 where
     * W1 is unresolved it posts and returns A2; with A1, W2 it returns A1 and posts nothing; with
     * only a claimed wrapper it posts nothing and throws.
     */
    public final VastAd getAvailableAd() throws Exception {
        if (this.ads.size() > 0) {
            synchronized (this.lock) {
                boolean needsUnwrap = false;
                VastAd exactAd = null;

                for (VastAd ad : this.ads) {
                    if (ad.isWrapper && !ad.isValid) {
                        if (!needsUnwrap && !ad.needsUnwrap) {
                            // There is a wrapper that isn't valid
                            needsUnwrap = true;
                        }
                    } else {
                        // The scan stops here, so wrappers after the first usable ad never trigger
                        // unwrapping.
                        exactAd = ad;
                        break;
                    }
                }

                // Trigger any unwrapping we need to do.
                if (needsUnwrap) {
                    // The ASYNC handler takes lock on another thread, so it waits until this
                    // method releases it.
                    Logger.tag("AdspaceExchangeManager").debug("getAvailableAd: will call to unwrap an ad, there are %s", this.ads.size());
                    // Trigger some async work to unwrap wrappers
                    EventBus.getDefault().post(new AdUnwrapEvent());
                }

                if (exactAd != null) {
                    return exactAd;
                }
            }
        }

        throw new Exception("No ad at this time");
    }

    public final int getAvgDuration() {
        return this.avgDuration;
    }

    /**
     * Counts unresolved wrappers too, so a positive count does not mean getAd can return an ad.
     */
    public final int getAdCount() {
        return this.ads.size();
    }

    public final int getSov() {
        return this.sov;
    }

    /**
     * True only while a partner's last wrapper request is fewer than its limit seconds ago; empty
     * names, unknown partners, non-positive limits and partners never requested give false.
     * Example: limit 60, last request at t: a check at t+30s sees the next allowed time t+60s
     * still ahead and returns true; at t+60s or later it returns false.
     */
    public final boolean isRateLimited(String partner) {
        if (Strings.isNullOrEmpty(partner))
            return false;

        if (!this.rateLimits.containsKey(partner))
            return false;

        int rateLimit = this.rateLimits.get(partner);
        if (rateLimit <= 0)
            return false;

        if (!this.wrapperRequestTimes.containsKey(partner))
            return false;

        LocalDateTime lastTime = this.wrapperRequestTimes.get(partner);
        if (lastTime == null)
            return false;

        // Calculate the next time this wrapper is allowed to request
        LocalDateTime nextTime = lastTime.plusSeconds(rateLimit);

        // Do we happen to be there?
        return nextTime.isAfter(new LocalDateTime());
    }

    /**
     * Fetches creatives from the broker's prefetch listing, then from each URL wrappers added to
     * prefetchUrls. batchPrefetch swallows its own errors, so one failing source does not stop the
     * others.
     */
    public final void prefetch() {
        Logger.tag("AdspaceExchangeManager").debug("prefetch");

        HttpUrl prefetchUrl = HttpUrl.parse(AppSettings.adBroker + "/vast/device").newBuilder()
                .addPathSegment("prefetch")
                .addPathSegment(AppSettings.hardwareKey)
                .addQueryParameter("cmsUrl", AppSettings.serverAddress)
                .build();

        this.batchPrefetch(prefetchUrl, null, null);

        // Any others
        for (String url : this.prefetchUrls) {
            try {
                String sUrl;
                String innerPath = null;
                String innerName = null;

                // Example: L||url||id splits into the listing L, innerPath url and innerName id; a
                // string with only one || has no third part, so bits[2] throws and it is logged as
                // invalid.
                if (url.contains("||")) {
                    String[] bits = url.split("\\|\\|");
                    sUrl = bits[0];
                    innerPath = bits[1];
                    innerName = bits[2];
                } else {
                    sUrl = url;
                }

                HttpUrl prefetchUrlOther = HttpUrl.parse(sUrl);
                // HttpUrl.parse returns null for text it cannot parse, which skips that source
                // without a log line.
                if (prefetchUrlOther != null) {
                    this.batchPrefetch(prefetchUrlOther, innerPath, innerName);
                }
            } catch (Exception e) {
                Logger.tag("AdspaceExchangeManager").warn("Invalid prefetch url: " + url);
            }
        }
    }

    /**
     * Removes an ad from the queue
     *
     * @param ad The Ad
     */
    public final void removeAd(VastAd ad) {
        Logger.tag("AdspaceExchangeManager").debug("removeAd: %s", ad.id);

        synchronized (this.lock) {
            // Iterator removal allows deleting during the scan without a
            // ConcurrentModificationException.
            Iterator<VastAd> iter = this.ads.iterator();
            while (iter.hasNext()) {
                VastAd vastAd = iter.next();

                // Ids match ignoring case and the scan continues, so every queued copy with that
                // id is removed, not just the first.
                if (vastAd.id.equalsIgnoreCase(ad.id))
                    iter.remove();
            }
        }
    }

    /**
     * Fills the [LAT] and [LNG] macros in a wrapper tag URL, then delegates to requestAds; without
     * a fix both become empty, so lat=[LAT] becomes lat=. A URL HttpUrl cannot parse makes the
     * builder call throw to the caller before any rate-limit time is recorded.
     */
    public final ArrayList<VastAd> requestFromUrl(String url, final VastAd wrapperAd) {
        // Are we dealing with a template url?
        if (url.contains("[LAT]") || url.contains("[LNG]")) {
            if (LocationState.hasFix) {
                url = url
                        .replace("[LAT]", "" + LocationState.lastLocation.getLatitude())
                        .replace("[LNG]", "" + LocationState.lastLocation.getLongitude());
            } else {
                url = url
                        .replace("[LAT]", "")
                        .replace("[LNG]", "");
            }
        }

        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        return this.requestAds(builder.build(), wrapperAd);
    }

    /**
     * Fetches one VAST document and returns the ads it yields, never throwing. With wrapperAd null
     * this is a broker request: each Ad element becomes a new VastAd and the sov and avgDuration
     * headers are read. With a wrapper it is that wrapper's follow-up: each Ad element is written
     * into the wrapper object and raises its wrapperDepth. Inline ads reached through a wrapper
     * are checked against the wrapper's type and duration rules. A failure returns an empty list,
     * and a wrapper gets a 303 report.
     */
    public final ArrayList<VastAd> requestAds(HttpUrl url, final VastAd wrapperAd) {
        Logger.tag("AdspaceExchangeManager").debug("request: url: %s, wrapperAd: %s", url.toString(), (wrapperAd == null) ? null : wrapperAd.id);

        final ArrayList<VastAd> ads = new ArrayList<>();

        // If we make any requests, mark the date.
        if (wrapperAd != null) {
            // Recorded before the request is sent, so a failed request still starts the partner's
            // rate-limit window.
            String partner = wrapperAd.partner;
            if (!Strings.isNullOrEmpty(partner))
                this.wrapperRequestTimes.put(partner, new LocalDateTime());
        }

        try {
            OkHttpClient client = InstallationState.createHttpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request.Builder requestBuilder = new Request.Builder().url(url);

            // Sometimes we need to perform a POST request
            if (wrapperAd != null && wrapperAd.httpMethod.equalsIgnoreCase("POST")) {
                // OkHttp requires a body for POST, so an empty one with no media type is sent.
                RequestBody body = RequestBody.create(null, new byte[0]);
                requestBuilder.post(body);
            }

            Response response = client.newCall(requestBuilder.build()).execute();
            String xml;
            try {
                // A non-2xx status throws into the outer catch, which reports 303 for a wrapper.
                if (!response.isSuccessful() || response.body() == null)
                    throw new Exception("Request failed");
                xml = response.body().string();
            } finally {
                if (response.body() != null)
                    response.body().close();
            }

            // If we did a request for the main ad server, get the SOV and the avgDuration headers
            if (wrapperAd == null) {
                // An unparseable value is logged and the previous sov is kept.
                String sov = response.header("x-adspace-sov", "");
                if (!Strings.isNullOrEmpty(sov)) {
                    try {
                        this.sov = Integer.parseInt(sov);
                    } catch (Exception e) {
                        // Don't fail here if SOV cannot be parsed
                        Logger.tag("AdspaceExchangeManager").warn("Error parsing SOV header: " + e.getMessage());
                    }
                }

                // Update our average ad duration
                this.avgDuration = 10;
                // avgDuration was reset to 10 just above, so a reply without this header restores
                // the default rather than keeping the old value.
                String avgDuration = response.header("x-adspace-avg-duration", "");
                if (!Strings.isNullOrEmpty(avgDuration)) {
                    try {
                        this.avgDuration = Integer.parseInt(avgDuration);
                    } catch (Exception e) {
                        Logger.tag("AdspaceExchangeManager").warn("Error parsing SOV header: " + e.getMessage());
                    }
                }
            }

            // Load the response XML into a document.
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = docBuilder.parse(new InputSource(new StringReader(xml)));

            // Becomes true once any ad is added to the result; staying false makes the method
            // report failure.
            boolean parsed = false;

            // An empty root element counts as no ads and, for a wrapper, leads to a 303 report.
            if (!document.getDocumentElement().hasChildNodes())
                throw new Exception("No ads returned this time.");

            NodeList nodeList = document.getDocumentElement().getChildNodes();
            // Each element child of the root is one Ad; a failure inside one is logged and the
            // loop moves on.
            for (int i = 0; i < nodeList.getLength(); i++) {
                try {
                    Node node = nodeList.item(i);

                    if (!(node instanceof Element))
                        continue;

                    Element adNode = (Element) node;

                    VastAd ad;

                    if (wrapperAd == null) {
                        ad = new VastAd();
                        ad.id = adNode.getAttribute("id");
                    } else {
                        // Every Ad element in a wrapper's reply writes into this same object, so a
                        // later element overwrites an earlier one's fields and the object may be
                        // added more than once.
                        ad = wrapperAd;
                        ad.wrapperDepth++;
                    }

                    // Check we're a wrapper
                    NodeList wrappers = adNode.getElementsByTagName("Wrapper");
                    // getElementsByTagName searches all descendants, so a Wrapper anywhere inside
                    // the Ad makes it a wrapper.
                    if (wrappers.getLength() > 0) {
                        // This is a wrapper
                        ad.isWrapper = true;

                        // At a depth of 5 or more the wrapper is reported with 302 and dropped,
                        // which ends chains that keep returning wrappers.
                        if (ad.wrapperDepth < 5) {
                            Element wrapper = (Element) wrappers.item(0);
                            NodeList elements = wrapper.getChildNodes();
                            for (int j = 0; j < elements.getLength(); j++) {
                                Node node1 = elements.item(j);
                                if (!(node1 instanceof Element))
                                    continue;

                                Element element = (Element) node1;

                                switch (element.getNodeName()) {
                                    case "VASTAdTagURI":
                                        ad.adTagUri = element.getTextContent().trim();
                                        break;

                                    case "Error":
                                        // Wrapper error and impression URLs are stored as given,
                                        // unlike inline ones, which skip about:blank and gain the
                                        // extendUrl suffix.
                                        ad.errorUrls.add(element.getTextContent().trim());
                                        break;

                                    case "Impression":
                                        ad.impressionUrls.add(element.getTextContent().trim());
                                        break;

                                    case "Extensions":
                                        NodeList extensions = element.getElementsByTagName("Extension");
                                        for (int k = 0; k < extensions.getLength(); k++) {
                                            Node node2 = extensions.item(k);
                                            if (!(node2 instanceof Element))
                                                continue;

                                            Element extension = (Element) node2;

                                            switch (extension.getAttribute("type")) {
                                                case "prefetch":
                                                case "xiboPrefetch":
                                                    // Collect any prefetch URLs
                                                    String prefetchUrl = extension.getTextContent();
                                                    // Stored untrimmed and deduplicated by exact string;
                                                    // a new entry sets adsChanged so the next refresh
                                                    // posts AdLoadedEvent.
                                                    if (!this.prefetchUrls.contains(prefetchUrl)) {
                                                        this.prefetchUrls.add(prefetchUrl);
                                                        this.adsChanged = true;
                                                    }
                                                    break;

                                                case "xiboPartner":
                                                    ad.partner = extension.getTextContent();
                                                    break;

                                                case "xiboHttpMethod":
                                                    ad.httpMethod = extension.getTextContent().trim();
                                                    break;

                                                // A non-numeric value throws NumberFormatException,
                                                // dropping this Ad element through the per-node
                                                // catch; the same holds for the other integer
                                                // extensions.
                                                case "xiboIsWrapperRateLimit":
                                                    // Partners that want to maintain a rate limit seconds between
                                                    // requests from the wrapper.
                                                    ad.rateLimitSeconds = Integer.parseInt(extension.getTextContent().trim());
                                                    break;

                                                case "xiboIsWrapperOpenImmediately":
                                                    // Partners that want us to open their wrapper URLs immediately
                                                    ad.openImmediately = Integer.parseInt(extension.getTextContent().trim()) == 1;
                                                    break;

                                                case "xiboFileScheme":
                                                    ad.fileScheme = extension.getTextContent().trim();
                                                    break;

                                                case "xiboExtendUrl":
                                                    ad.extendUrl = extension.getTextContent().trim();
                                                    break;

                                                case "validType":
                                                case "xiboValidType":
                                                    // Example: video/mp4,image/jpeg becomes a two-entry
                                                    // list; the value all turns the type check off.
                                                    ad.validTypes = Arrays.asList(extension.getTextContent().trim().split(","));
                                                    break;

                                                case "validDuration":
                                                case "xiboValidDuration":
                                                    ad.validDuration = extension.getTextContent().trim();
                                                    break;

                                                case "xiboMaxDuration":
                                                    ad.maxDuration = Integer.parseInt(extension.getTextContent().trim());
                                                    break;
                                            }
                                        }
                                        break;
                                }
                            }

                            // Check we built a valid wrapper
                            if (Strings.isNullOrEmpty(ad.adTagUri)) {
                                // Wrapper failed, report error.
                                reportErrors(ad.errorUrls, 302);
                                // Without a tag URI the wrapper cannot be followed, so nothing is
                                // added for this element.
                                continue;
                            } else {
                                // Marks the wrapper unresolved; getAvailableAd skips it until a
                                // follow-up fills it in.
                                ad.isValid = false;
                            }

                            // Does the VAST tag tell us how many seconds between wrapper requests for this partner?
                            if (ad.rateLimitSeconds > 0 && !Strings.isNullOrEmpty(ad.partner))
                                this.rateLimits.put(ad.partner, ad.rateLimitSeconds);

                            try {
                                // Immediately add if we have "isWrapperOpenImmediately" specified and the wrapper is not rate limited
                                if (ad.openImmediately && !this.isRateLimited(ad.partner)) {
                                    // Recurses with the same object, so its depth rises and the
                                    // nested reply fills or replaces its fields.
                                    ArrayList<VastAd> requestedAds = this.requestFromUrl(ad.adTagUri, ad);
                                    ads.addAll(requestedAds);
                                } else {
                                    ads.add(ad);
                                }
                            } catch (final Exception e) {
                                // An exception from the immediate follow-up, such as an
                                // unparseable tag URI, drops this element without setting parsed.
                                continue;
                            }
                            parsed = true;
                            continue;
                        } else {
                            // Report too many redirects
                            reportErrors(ad.errorUrls, 302);
                            continue;
                        }
                    }

                    // Check for an inline ad
                    NodeList inlineNodes = adNode.getElementsByTagName("InLine");
                    // Only the first InLine element is read; an Ad with neither Wrapper nor InLine
                    // adds nothing.
                    if (inlineNodes.getLength() > 0) {
                        Element inline = (Element) inlineNodes.item(0);
                        NodeList elements = inline.getChildNodes();

                        for (int j = 0; j < elements.getLength(); j++) {
                            Node node1 = elements.item(j);

                            if (!(node1 instanceof Element))
                                continue;

                            Element element = (Element) node1;

                            switch (element.getNodeName()) {
                                case "AdTitle":
                                    String title = element.getTextContent().trim();
                                    break;

                                case "Error":
                                    String errorUrl = element.getTextContent().trim();
                                    // Example: an Error of about:blank is skipped, while any other
                                    // URL is stored with extendUrl appended, as set by a wrapper's
                                    // xiboExtendUrl extension.
                                    if (!errorUrl.equalsIgnoreCase(("about:blank")))
                                        ad.errorUrls.add(errorUrl + ad.extendUrl);
                                    break;

                                case "Impression":
                                    String impressionUrl = element.getTextContent().trim();
                                    if (!impressionUrl.equalsIgnoreCase(("about:blank")))
                                        ad.impressionUrls.add(impressionUrl + ad.extendUrl);
                                    break;

                                case "Extensions":
                                    NodeList extensions = element.getElementsByTagName("Extension");
                                    for (int k = 0; k < extensions.getLength(); k++) {
                                        Node node2 = extensions.item(k);

                                        if (!(node2 instanceof Element))
                                            continue;

                                        Element extension = (Element) node2;

                                        if (extension.getAttribute("type").equals("geoFence")) {
                                            ad.hasGeoFence = true;
                                            ad.geoFenceXml = extension.getTextContent().trim();
                                        }
                                    }
                                    break;

                                case "Creatives":
                                    // Only the first Creative, its first Duration and its first
                                    // MediaFile are read; a missing one throws and drops this Ad
                                    // element.
                                    Element creative = (Element) element.getElementsByTagName("Creative").item(0);
                                    ad.creativeId = creative.getAttribute("id");

                                    // Get Duration
                                    Element duration = (Element) creative.getElementsByTagName("Duration").item(0);
                                    ad.duration = duration.getTextContent().trim();

                                    // Get width, height, mime type and media url
                                    Element mediaFile = (Element) creative.getElementsByTagName("MediaFile").item(0);
                                    ad.width = Integer.parseInt(mediaFile.getAttribute("width"));
                                    ad.height = Integer.parseInt(mediaFile.getAttribute("height"));
                                    ad.mediaType = mediaFile.getAttribute("type");
                                    ad.mediaUrl = mediaFile.getTextContent().trim();
                                    break;
                            }
                        }

                        // If we came from a wrapper, check the valid mime type and duration
                        if (ad.isWrapper) {
                            // Only ads reached through a wrapper are checked; broker ads are added
                            // as parsed.
                            if (ad.validTypes != null
                                    && ad.validTypes.size() > 0
                                    && !ad.validTypes.contains("all")) {
                                // Example: with validTypes video/mp4, a creative of type
                                // image/jpeg gets code 200 and is not added.
                                if (!ad.validTypes.contains(ad.mediaType)) {
                                    // We aren't allowed this type of media, report the error and stop processing.
                                    reportErrors(ad.errorUrls, 200);
                                    continue;
                                }
                            }

                            // Validate our duration, if it has one specified.
                            if (!Strings.isNullOrEmpty(ad.validDuration)) {
                                // Both sides go through VastAd.parseDuration and must match
                                // exactly; any difference reports 202.
                                int validDuration = Strings.isNullOrEmpty(ad.validDuration) ? 0 : VastAd.parseDuration(ad.validDuration);
                                int creativeDuration = VastAd.parseDuration(ad.duration);

                                if (validDuration != creativeDuration) {
                                    // Duration reported as not valid, report and stop processing.
                                    reportErrors(ad.errorUrls, 202);
                                    continue;
                                }
                            }

                            // Validate our maximum file duration
                            if (ad.maxDuration > 0) {
                                int creativeDuration = VastAd.parseDuration(ad.duration);
                                // The creative may be shorter than maxDuration but not longer,
                                // compared in VastAd.parseDuration's units.
                                if (creativeDuration > ad.maxDuration) {
                                    // Duration exceeded, report and stop processing
                                    reportErrors(ad.errorUrls, 202);
                                    continue;
                                }
                            }

                            // Marks the wrapper resolved, so getAvailableAd can serve it and
                            // onAdUnwrap no longer picks it up.
                            ad.isValid = true;
                        }

                        ads.add(ad);
                        parsed = true;
                    }
                } catch (Exception e) {
                    Logger.tag("AdspaceExchangeManager").error("request: processing node: e = %s", e.getMessage());
                }
            }

            if (!parsed)
                throw new Exception("No ads returned this time.");
        } catch (Exception e) {
            // For a broker request this only logs; the empty list adds nothing to the queue.
            Logger.tag("AdspaceExchangeManager").warn("request: e = %s", e.getMessage());

            // Ensure we always report an error to wrapper ads on failure.
            if (wrapperAd != null && wrapperAd.isWrapper) {
                reportErrors(wrapperAd.errorUrls, 303);
            }
        }

        // Success or failure, send back the list of ads.
        return ads;
    }

    /**
     * Set active
     *
     * @param active Are we active
     */
    public final void setActive(boolean active) {
        Logger.tag("AdspaceExchangeManager").debug("setActive: %s", active);

        // Only a change of state acts. Turning on runs a DeferredTask and sets a one-shot alarm
        // one day of elapsed time ahead, which does not wake the device; turning off cancels that
        // alarm and empties the queue.
        if (this.active != active && active) {
            // Start the refresh task
            AsyncTask.execute(new DeferredTask(this, 10));

            // Start the alarm for an ad exchange
            Context context = this.context;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AdspaceExchangeReceiver.class);
            // Request code 0 with the same receiver intent, so the cancel branch builds a
            // PendingIntent matching this one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            final long interval = DateUtils.DAY_IN_MILLIS;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, alarmIntent);
        } else if (this.active != active) {
            // Cancel any pending alarms
            Context context = this.context;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AdspaceExchangeReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(alarmIntent);

            // Clear any ads
            synchronized (this.lock) {
                this.ads.clear();
            }
        }

        this.active = active;
    }
}
