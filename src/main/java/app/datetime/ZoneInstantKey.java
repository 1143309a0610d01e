/*
 * Value object that pairs a time zone, an instant and an offset so that the three together can act
 * as a map or set key. equals and hashCode use the same three fields, and a null field equals only
 * another null.
 */
package app.datetime;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

public final class ZoneInstantKey
{
    public final DateTimeZone zone;
    public final Instant instant;
    public final int offset;

    public ZoneInstantKey(DateTimeZone zone, Instant instant, int offset)
    {
        this.zone = zone;
        this.instant = instant;
        this.offset = offset;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (object == null)
        {
            return false;
        }
        // The class is final, so this test admits only ZoneInstantKey itself.
        if (!(object instanceof ZoneInstantKey))
        {
            return false;
        }
        ZoneInstantKey other = (ZoneInstantKey) object;
        if (instant == null)
        {
            if (other.instant != null)
            {
                return false;
            }
        }
        else if (!instant.equals(other.instant))
        {
            return false;
        }
        if (offset != other.offset)
        {
            return false;
        }
        if (zone == null)
        {
            if (other.zone != null)
            {
                return false;
            }
        }
        else if (!zone.equals(other.zone))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Null fields add 0, so with both fields null and an offset of 0 the result is
        // ((1*31+0)*31+0)*31+0 = 29791.
        result = prime * result + ((instant == null) ? 0 : instant.hashCode());
        result = prime * result + offset;
        result = prime * result + ((zone == null) ? 0 : zone.hashCode());
        return result;
    }
}
