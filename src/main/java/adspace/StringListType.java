/*
 * Gson type token for decoding a JSON array of strings.
 */
package adspace;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListType extends TypeToken<List<String>> {}
