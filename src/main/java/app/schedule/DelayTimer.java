package app.schedule;

import android.os.SystemClock;

/**
 * Uptime-based deadline; the default sits 500 ms after construction.
 */
public final class DelayTimer {
  public final boolean enabled;
  public final long deadline;

  public DelayTimer() {
    // Uses uptime millis, so changes to wall-clock time do not move the deadline.
    this(SystemClock.uptimeMillis() + 500, true);
  }

  public DelayTimer(long deadline, boolean enabled) {
    this.enabled = enabled;
    this.deadline = deadline;
  }
}
