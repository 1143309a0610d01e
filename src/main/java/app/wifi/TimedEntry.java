package app.wifi;

import org.joda.time.LocalDateTime;

/**
 * A schedule command: its code and when it is due.
 */
public final class TimedEntry {
    public String label;
    public LocalDateTime timestamp;
}
