package logging;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import app.logging.LicenceRefreshEvent;

/**
 * The stored type of the fault map.
 */
public final class FaultsTypeToken extends TypeToken<HashMap<String, LicenceRefreshEvent>> {
}
