package app.schedule;

/**
 * Asks the display to evaluate the schedule again; a flag that is set asks for the splash layout
 * instead. The no-argument constructor leaves it false.
 */
public final class ScheduleInvalidEvent {
  /**
   * The int constructor sets this to true and the no-argument one sets it to false. The field
   * stays writable.
   */
  public boolean flag;

  public ScheduleInvalidEvent() {
    this.flag = false;
  }

  // The argument only selects this constructor, which sets the flag.
  public ScheduleInvalidEvent(int ignored) {
    this.flag = true;
  }
}
