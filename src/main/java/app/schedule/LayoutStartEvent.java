/*
 * Carries a layout-start notice and serializes it to a JSON string holding a fixed type plus tick,
 * scheduleId and layoutId.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class LayoutStartEvent {
  public String type;
  public int scheduleId;
  public int layoutId;
  public long tick;

  public LayoutStartEvent(String type, int scheduleId, int layoutId, long tick) {
    this.type = type;
    this.scheduleId = scheduleId;
    this.layoutId = layoutId;
    this.tick = tick;
  }

  public String toJson() throws JSONException {
    try {
      JSONObject json = new JSONObject();
      // The type key is always written as StartLayout; the type field set in the constructor does
      // not appear in the JSON.
      json.put("type", "StartLayout");
      json.put("tick", this.tick);
      json.put("scheduleId", this.scheduleId);
      json.put("layoutId", this.layoutId);
      return json.toString();
    } catch (Throwable thrown) {
      // Exceptions from building the JSON propagate unchanged; sneakyThrow's return type only lets
      // the throw statement compile.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows the checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
