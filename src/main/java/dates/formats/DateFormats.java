package dates.formats;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The time format of the VAST [TIMESTAMP] macro (ISO 8601).
 */
public final class DateFormats {
    public static final DateTimeFormatter TIMESTAMP = ISODateTimeFormat.dateTime();

    private DateFormats() {
    }
}
