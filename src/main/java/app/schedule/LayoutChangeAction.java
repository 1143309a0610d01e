/*
 * Tracks one layout change request with a random UUID and a start time taken when it is built;
 * isServiced judges completion by elapsed time when a duration is set and by startCount otherwise.
 */
package app.schedule;

import logging.Logger;

import java.util.UUID;

import org.joda.time.LocalDateTime;

public final class LayoutChangeAction {
  public LocalDateTime startTime;
  public int duration;
  public boolean interruptible;
  public int scheduleId;
  public String name;
  public String uuid;
  public boolean serviced = false;
  public int startCount;

  public LayoutChangeAction(String name, int scheduleId, int duration, boolean interruptible) {
    this.scheduleId = scheduleId;
    this.duration = duration;
    this.interruptible = interruptible;
    this.name = name;
    this.uuid = UUID.randomUUID().toString();
    this.startTime = new LocalDateTime();
  }

  public final boolean isServiced() {
    // With duration 0 the time check is skipped, so completion rests only on startCount being
    // above zero.
    if (this.duration != 0) {
      try {
        LocalDateTime now = new LocalDateTime();
        // Example: a start of 10:00:00 plus duration 30 gives an end of 10:00:30, and isAfter
        // turns true from 10:00:31.
        LocalDateTime endTime = this.startTime.plusSeconds(this.duration);

        Logger.tag("LayoutChangeAction").info(
            "Comparing %s with %s", endTime.toString(), now.toString());
        return now.isAfter(endTime);
      } catch (Exception e) {
        Logger.tag("LayoutChangeAction").error(
            "Unable to calculate isServiced, e: %s", e.getMessage());

        // An error in the time check reports the action as serviced rather than pending.
        return true;
      }
    }

    return this.startCount > 0;
  }
}
