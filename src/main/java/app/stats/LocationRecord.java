package app.stats;

import android.location.Location;

public final class LocationRecord
{
  public String data;
  public int priority;
  public int typeCode;

  public static LocationRecord fromLocation(Location paramLocation)
  {
    LocationRecord localLocationRecord = new LocationRecord();
    // The LOCATION prefix is what StatWriter.appendLocation matches to add more points.
    localLocationRecord.data = ("LOCATION:" + formatLocation(paramLocation));
    localLocationRecord.typeCode = 0;
    localLocationRecord.priority = 1;
    return localLocationRecord;
  }

  /**
   * Gives "latitude,longitude" in default double form, e.g. 51.5,-0.12.
   */
  public static String formatLocation(Location paramLocation)
  {
    return paramLocation.getLatitude() + "," + paramLocation.getLongitude();
  }
}
