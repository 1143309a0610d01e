/*
 * Bundles a layout id, schedule id and name as final values; the constructor takes them as
 * layoutId, scheduleId, name.
 */
package app.schedule;

public final class ItemKey {
  public final int layoutId;
  public final String name;
  public final int scheduleId;

  public ItemKey(int layoutId, int scheduleId, String name) {
    this.layoutId = layoutId;
    this.name = name;
    this.scheduleId = scheduleId;
  }
}
