package adspace;

import types.TypeToken;

import java.util.List;

public final class StringListType extends TypeToken<List<String>> {}
