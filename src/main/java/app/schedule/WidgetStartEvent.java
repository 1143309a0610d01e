/*
 * Carries a widget-start notice with schedule, layout, region and sequence numbers and serializes
 * it to a JSON string tagged StartWidget.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetStartEvent {
  public String type;
  public int scheduleId;
  public int layoutId;
  public String regionId;
  public int sequence;
  public long tick;

  public WidgetStartEvent(String type, int scheduleId, int layoutId, String regionId, int sequence, long tick) {
    this.type = type;
    this.scheduleId = scheduleId;
    this.layoutId = layoutId;
    this.regionId = regionId;
    this.sequence = sequence;
    this.tick = tick;
  }

  public String toJson() throws JSONException {
    try {
      JSONObject json = new JSONObject();
      // The key is fixed to StartWidget; the constructor's type field is not written.
      json.put("type", "StartWidget");
      json.put("tick", this.tick);
      json.put("scheduleId", this.scheduleId);
      json.put("layoutId", this.layoutId);
      // A null regionId makes JSONObject.put drop the regionId key from the output.
      json.put("regionId", this.regionId);
      json.put("sequence", this.sequence);
      return json.toString();
    } catch (Throwable thrown) {
      // Exceptions from building the JSON pass through unwrapped via sneakyThrow.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows the checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
