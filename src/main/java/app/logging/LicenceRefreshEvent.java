package app.logging;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * One fault record, as kept by the fault manager and reported to the CMS.
 */
public final class LicenceRefreshEvent {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public int code;
    public String reason;
    /** When the fault stops applying; null for a fault that lasts until it is removed. */
    public String expires;
    public int ttl;
    public String uri;

    /** The licence fault. */
    public LicenceRefreshEvent() {
        this.code = 1000;
        this.reason = "Player is not licensed";
    }

    public LicenceRefreshEvent(int code, String reason, LocalDateTime expires, int ttl) {
        this.code = code;
        this.reason = reason;
        this.expires = expires == null ? null : expires.toString(DATE_FORMAT);
        this.ttl = ttl;
    }

    /**
     * Only a fault with an expiry can expire. The stored text is parsed back with DATE_FORMAT and
     * compared with the local time now.
     */
    public boolean isExpired() {
        return expires != null && DateTimeFormat.forPattern(DATE_FORMAT).parseLocalDateTime(expires).isBefore(new LocalDateTime());
    }

    /**
     * Faults with the same code but a different uri get distinct keys: code 1000 alone gives
     * "1000", and with uri "a" gives "1000:a".
     */
    public String key() {
        return uri == null ? String.valueOf(code) : code + ":" + uri;
    }
}
