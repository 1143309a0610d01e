package adspace;

import json.JsonEntry;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class EntryListType extends TypeToken<List<JsonEntry>> {}
