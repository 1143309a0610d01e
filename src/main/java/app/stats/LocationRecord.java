/*
 * Turns a device location into a text record of LOCATION: followed by latitude and longitude, with
 * fixed type code 0 and priority 1.
 */
package app.stats;

import android.location.Location;

public final class LocationRecord
{
  public String data;
  public int priority;
  public int typeCode;

  public static LocationRecord fromLocation(Location location)
  {
    LocationRecord locationRecord = new LocationRecord();
    // StatWriter.appendLocation finds these records by their prefix.
    locationRecord.data = ("LOCATION:" + formatLocation(location));
    locationRecord.typeCode = 0;
    locationRecord.priority = 1;
    return locationRecord;
  }

  public static String formatLocation(Location location)
  {
    return location.getLatitude() + "," + location.getLongitude();
  }
}
