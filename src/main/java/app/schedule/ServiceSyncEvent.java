/*
 * Describes a service sync notice and serializes it to JSON with the fixed type SERVICE plus the
 * service name and sync key.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceSyncEvent {
  public String serviceName;
  public String syncKey;

  public ServiceSyncEvent(String serviceName, String syncKey) {
    this.serviceName = serviceName;
    this.syncKey = syncKey;
  }

  public String toJson() throws JSONException {
    try {
      JSONObject json = new JSONObject();
      json.put("type", "SERVICE");
      // A null serviceName or syncKey makes JSONObject.put remove that key, so the output omits it
      // instead of writing null.
      json.put("serviceName", this.serviceName);
      json.put("syncKey", this.syncKey);
      return json.toString();
    } catch (Throwable thrown) {
      // Whatever the body throws is rethrown without wrapping.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows the checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
