package xmds;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;
import app.stats.LocationRecord;

// Type token for deserializing a list of engagements.
public final class StatsEngagementListTypeAlt extends TypeToken<ArrayList<LocationRecord>> {
}
