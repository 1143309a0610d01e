package util;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDateTime;

import app.logging.LicenceRefreshEvent;

/**
 * The fault manager: faults reported by the player, kept until their time to live passes, saved in
 * the FAULTS preferences and reported to the CMS. A fault that names a file or URI blocks it.
 */
public final class CreativeValidator {
    public static CreativeValidator instance;

    /**
     * Keyed by fault.key(), so a new fault with the same key replaces the old one.
     */
    public HashMap<String, LicenceRefreshEvent> faults = new HashMap<>();
    public final Gson gson = new Gson();
    /**
     * The same Gson instance as gson.
     */
    public final Gson serializer = gson;

    public static synchronized CreativeValidator getInstance() {
        if (instance == null) {
            instance = new CreativeValidator();
        }
        return instance;
    }

    /** Records a fault on a source (a file, URI or component) for ttlSeconds. */
    public static void addFault(String source, int code, int ttlSeconds, String reason) {
        // Expiry is now plus ttlSeconds: a ttl of 60 given at 12:00:00 expires at 12:01:00.
        LicenceRefreshEvent fault = new LicenceRefreshEvent(code, reason, new LocalDateTime().plusSeconds(ttlSeconds), ttlSeconds);
        fault.uri = source;
        add(fault);
    }

    public static void add(LicenceRefreshEvent fault) {
        CreativeValidator validator = getInstance();
        // Locks the singleton's monitor, the same one that the synchronized flush holds.
        synchronized (validator) {
            validator.faults.put(fault.key(), fault);
        }
    }

    /** True while an unexpired fault names this file or URI. */
    public static boolean isBlocked(String uri) {
        // A null uri is never blocked.
        return uri != null && getBlacklist().contains(uri);
    }

    public static boolean hasFaults() {
        return !getActive().isEmpty();
    }

    public static boolean hasBlacklist() {
        return !getBlacklist().isEmpty();
    }

    /** The files and URIs that unexpired faults name. */
    public static List<String> getBlacklist() {
        List<String> blocked = new ArrayList<>();
        for (LicenceRefreshEvent fault : getActive()) {
            if (fault.uri != null) {
                blocked.add(fault.uri);
            }
        }
        return blocked;
    }

    private static List<LicenceRefreshEvent> getActive() {
        CreativeValidator validator = getInstance();
        synchronized (validator) {
            // Every reader prunes expired faults as a side effect; the copy lets callers iterate
            // without the lock.
            validator.faults.values().removeIf(LicenceRefreshEvent::isExpired);
            return new ArrayList<>(validator.faults.values());
        }
    }

    /** Drops expired faults and saves the rest in the FAULTS preferences. */
    public synchronized void flush(Context context) {
        faults.values().removeIf(LicenceRefreshEvent::isExpired);
        // commit writes synchronously, so the faults are saved by the time flush returns.
        context.getSharedPreferences("FAULTS", Context.MODE_PRIVATE).edit().putString("faults", gson.toJson(faults)).commit();
    }
}
