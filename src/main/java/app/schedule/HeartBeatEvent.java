package app.schedule;

/**
 * The heartbeat alarm fired: the value is its interval in milliseconds.
 */
public final class HeartBeatEvent {
  /**
   * An int holds up to about 24.8 days in milliseconds.
   */
  public int value;

  public HeartBeatEvent(int value) {
    this.value = value;
  }
}
