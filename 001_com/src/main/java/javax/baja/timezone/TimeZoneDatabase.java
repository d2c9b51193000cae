package javax.baja.timezone;

import com.tridium.sys.Nre;
import com.tridium.timezone.TzXmlDecoder;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * TimeZoneDatabase is the database of the zones this runtime knows,
 * read from /defaults/timezones.xml on first use: one &lt;tz&gt; element
 * a zone, in the form TzXmlDecoder decodes.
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
    return id != null && zones().containsKey(id);
  }

  /**
   * Get the database's zone of the given id, or null if it has none.
   */
  public static BTimeZone getTimeZone(String id)
  {
    return zones().get(id);
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * The zones by id, loaded on first call; a load failure is logged
   * and leaves the zones read before it.
   */
  private static synchronized Map<String, BTimeZone> zones()
  {
    // The map is set before the read, so a failed or partial load is kept and never retried. The
    // synchronized method ensures only one load runs.
    if (zones == null)
    {
      zones = new HashMap<>();
      try
      {
        // doPrivileged makes the read run under this code's permissions instead of the caller's.
        XElem root = AccessController.doPrivileged((PrivilegedExceptionAction<XElem>) () ->
          XParser.make(Nre.bootEnv.read("/defaults/timezones.xml")).parse());
        // A repeated id replaces the zone read earlier under it.
        for (XElem elem : root.elems("tz"))
          zones.put(elem.get("id"), TzXmlDecoder.getTimeZone(elem));
      }
      catch (Exception e)
      {
        Logger.getLogger("sys.timezone").log(Level.SEVERE, "Cannot load database", e);
      }
    }
    return zones;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static Map<String, BTimeZone> zones;
}
