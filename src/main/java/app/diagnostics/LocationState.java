/*
 * Listens for Android location updates and keeps the best fix seen in lastLocation. A separate
 * scheduleLocation moves only after two minutes or more than 100 m of movement. Each schedule
 * update is sent as latitude and longitude through a status update and followed by a
 * ScheduleInvalidEvent on the default EventBus. Provider enable and disable callbacks track
 * whether GPS and network are available. getLastKnownLocation relies on those flags, preferring
 * GPS, and returns null until locationManager is set.
 */
package app.diagnostics;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;

import app.schedule.ScheduleInvalidEvent;
import app.stats.LogEntry;
import org.greenrobot.eventbus.EventBus;
import logging.Logger;
import xmds.ErrorReporter;
import xmds.StatusUpdateTask;

public final class LocationState implements LocationListener {
    /**
     * Static, so the last accepted fix is shared by every instance and compared against by each
     * update.
     */
    public static Location lastLocation;
    /**
     * The fix the schedule and server last received; it lags lastLocation for small or quick
     * moves.
     */
    public static Location scheduleLocation;

    public static boolean hasFix;

    public final Context context;
    public LocationManager locationManager;
    public boolean gpsEnabled;
    public boolean networkEnabled;

    public LocationState(Context ctx) {
        context = ctx;
    }

    /**
     * Returns null when there is no manager, no enabled provider, or a SecurityException or other
     * failure; otherwise it returns the provider's cached fix, which may itself be null.
     */
    public final Location getLastKnownLocation() {
        if (locationManager == null) {
            Logger.tag("XFA:GeoManager").warn("getLastKnownLocation: location manager not running.");
            return null;
        }

        if (!gpsEnabled && !networkEnabled) {
            Logger.tag("XFA:GeoManager").info("getLastKnownLocation: no providers enabled.");
            return null;
        }

        // prefer gps over network
        String provider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            Logger.tag("XFA:GeoManager").warn("Security exception with %s provider", provider);
        } catch (Exception e) {
        }
        return null;
    }

    public final void notifyCms(Location loc) {
        if (loc == null) {
            Logger.tag("XFA:GeoManager").info("notifyLocationToCms: location is null");
            return;
        }

        try {
            // start building the payload
            JSONObject payload = new JSONObject();

            payload.put("latitude", loc.getLatitude());
            payload.put("longitude", loc.getLongitude());

            // send to API
            ErrorReporter.sendStatusUpdate(new StatusUpdateTask(context, payload));
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:GeoManager", e.getMessage()), true);

        }
    }

    /**
     * Decides by time first, then by accuracy. A fix more than 15 minutes away in either direction
     * always wins, more than 2 minutes newer wins, and more than 2 minutes older loses. E.g. 30 s
     * newer, same provider, accuracy 50 m against 20 m: delta 30 is less accurate but not over
     * 200, so it is accepted.
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        Logger.tag("XFA:GeoManager").info("isBetterLocation: new: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s",
                location.getTime(), location.getLatitude(), location.getLongitude(), location.getProvider(), location.getAltitude(),
                location.getAccuracy(), location.getBearing(), location.getSpeed());

        // any location is better than none
        if (currentBestLocation == null) {
            return true;
        }

        Logger.tag("XFA:GeoManager").info("isBetterLocation: current: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s",
                currentBestLocation.getTime(), currentBestLocation.getLatitude(), currentBestLocation.getLongitude(), currentBestLocation.getProvider(), currentBestLocation.getAltitude(),
                currentBestLocation.getAccuracy(), currentBestLocation.getBearing(), currentBestLocation.getSpeed());

        // two minutes either way counts as significantly newer / older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean isNewer = timeDelta > 0;

        Logger.tag("XFA:GeoManager").debug("isBetterLocation: timeDelta=%s, isSignificantlyNewer=%s, isSignificantlyOlder=%s, isNewer=%s",
                timeDelta, isSignificantlyNewer, isSignificantlyOlder, isNewer);

        if (Math.abs(timeDelta) > 900000) {
            Logger.tag("XFA:GeoManager").info("isBetterLocation: timeDelta exceeds max variance, accept update.");
            return true;
        }

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so a larger value is worse; the cast truncates, so
        // differences under 1 m count as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());

        Logger.tag("XFA:GeoManager").debug("isBetterLocation: accuracyDelta=%s, isLessAccurate=%s, isMoreAccurate=%s, isSignificantlyLessAccurate=%s, isFromSameProvider=%s",
                accuracyDelta, isLessAccurate, isMoreAccurate, isSignificantlyLessAccurate, isFromSameProvider);

        return isMoreAccurate
                || (isNewer && !isLessAccurate)
                || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }

    @Override
    public void onLocationChanged(Location location) {
        // only do anything if this is a different location
        // from the last one retrieved
        if (location == null || !isBetterLocation(location, lastLocation)) {
            Logger.tag("XFA:GeoManager").info("onLocationChanged: discarding worse location");
            return;
        }

        Logger.tag("XFA:GeoManager").info("onLocationChanged: accepting better location");

        // E.g. a fix 90 s after the schedule fix and 40 m away is kept only as lastLocation.
        if (scheduleLocation == null
                || location.getTime() - scheduleLocation.getTime() > 120000
                || location.distanceTo(scheduleLocation) > 100) {

            Logger.tag("XFA:GeoManager").info("onLocationChanged: taking location update for schedule");

            // store and send this one up to CMS immediately
            scheduleLocation = location;
            lastLocation = location;
            hasFix = true;
            notifyCms(location);

            // Posted once the fix is stored, so the schedule is evaluated with it.
            EventBus.getDefault().post(new ScheduleInvalidEvent());
        } else {
            Logger.tag("XFA:GeoManager").info("onLocationChanged: keeping original schedule location");
        }

        // always update last known location
        lastLocation = location;
        hasFix = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.tag("XFA:GeoManager").info("onProviderDisabled: %s", provider);

        // Only the GPS and network provider names change the flags; any other provider is just
        // logged.
        if (provider.equals(LocationManager.GPS_PROVIDER))
            gpsEnabled = false;
        else if (provider.equals(LocationManager.NETWORK_PROVIDER))
            networkEnabled = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.tag("XFA:GeoManager").info("onProviderEnabled: %s", provider);

        if (provider.equals(LocationManager.GPS_PROVIDER))
            gpsEnabled = true;
        else if (provider.equals(LocationManager.NETWORK_PROVIDER))
            networkEnabled = true;

        // Registers this listener for the enabled provider with at least 2000 ms and 45 m between
        // updates; the permission check is made by the platform at this call.
        try {
            locationManager.requestLocationUpdates(
                    provider, 2000L, 45.0F, LocationState.this);
        } catch (SecurityException e) {
            Logger.tag("XFA:GeoManager").warn("Security exception with %s provider", provider);

        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.tag("XFA:GeoManager").info("onStatusChanged: %s, status: %s", provider, status);
    }

}
