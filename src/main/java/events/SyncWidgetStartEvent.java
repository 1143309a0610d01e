package events;

/**
 * The sync publisher started a widget: the same region moves to the same sequence at the
 * publisher's tick.
 */
public final class SyncWidgetStartEvent {
  public final int scheduleId;
  public final int layoutId;
  public final String regionId;
  public final int sequence;
  public final long tick;

  /**
   * All fields are final, so the event stays fixed to one start after construction.
   */
  public SyncWidgetStartEvent(int scheduleId, int layoutId, String regionId, int sequence, long tick) {
    this.scheduleId = scheduleId;
    this.layoutId = layoutId;
    this.regionId = regionId;
    this.sequence = sequence;
    this.tick = tick;
  }
}
