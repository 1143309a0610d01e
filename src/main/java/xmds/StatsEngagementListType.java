package xmds;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;
import app.stats.LocationRecord;

// Type token for deserializing a list of engagements.
public final class StatsEngagementListType extends TypeToken<ArrayList<LocationRecord>> {
}
