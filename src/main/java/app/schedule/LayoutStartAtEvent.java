package app.schedule;

import android.os.SystemClock;

/**
 * Asks for the next layout to start at an uptime-based deadline; the default sits 500 ms after
 * construction.
 */
public final class LayoutStartAtEvent {
  public final boolean enabled;
  /**
   * Compare this with SystemClock.uptimeMillis, never with wall time. Uptime does not advance
   * during deep sleep.
   */
  public final long deadline;

  public LayoutStartAtEvent() {
    // Uses uptime millis, so changes to wall-clock time do not move the deadline.
    this(SystemClock.uptimeMillis() + 500, true);
  }

  /**
   * The arguments come in the order deadline, enabled, which is the reverse of the field order.
   */
  public LayoutStartAtEvent(long deadline, boolean enabled) {
    this.enabled = enabled;
    this.deadline = deadline;
  }
}
