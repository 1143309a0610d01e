package dates.formats;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The time format of the VAST [TIMESTAMP] macro (ISO 8601 local time, e.g. 2026-12-13T09:30:00.000).
 */
public final class DateFormats {
    /**
     * Joda formatters are immutable and thread-safe, so one shared instance serves all callers.
     */
    public static final DateTimeFormatter TIMESTAMP = ISODateTimeFormat.dateHourMinuteSecondMillis();

    private DateFormats() {
    }
}
