package adspace;

import json.JsonEntry;

import types.TypeToken;

import java.util.List;

public final class EntryListType extends TypeToken<List<JsonEntry>> {}
