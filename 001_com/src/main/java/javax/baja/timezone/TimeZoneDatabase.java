package javax.baja.timezone;

import java.time.ZoneId;
import java.util.Collections;
import java.util.Set;

/**
 * TimeZoneDatabase is the database of the zones this runtime knows:
 * the region zones of the Java time zone rules (tz database ids such as
 * "America/New_York" or "UTC").
 */
public final class TimeZoneDatabase
{
  private TimeZoneDatabase()
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Is the zone id one of the database's zones?
   */
  public static boolean isZoneIdSupported(String id)
  {
    return id != null && ZONE_IDS.contains(id);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Set<String> ZONE_IDS = Collections.unmodifiableSet(ZoneId.getAvailableZoneIds());
}
