package app.schedule;

/**
 * The sync publisher started a layout on a channel: the same layout starts here at the
 * publisher's tick.
 */
public final class XmrSyncEvent {
  public final String kind;
  public final int scheduleId;
  public final int layoutId;
  /**
   * The publisher's tick. Starting the layout at this tick lines this display up with the
   * publisher.
   */
  public final long tick;

  public XmrSyncEvent(String kind, int scheduleId, int layoutId, long tick) {
    this.kind = kind;
    this.scheduleId = scheduleId;
    this.layoutId = layoutId;
    this.tick = tick;
  }
}
