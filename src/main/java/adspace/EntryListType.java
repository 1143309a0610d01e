/*
 * Gson type token for decoding a JSON array of maps.
 */
package adspace;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class EntryListType extends TypeToken<List<Map>> {}
