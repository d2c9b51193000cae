package javax.baja.timezone;

import static org.junit.Assert.*;

import com.tridium.sys.station.TestStation;
import com.tridium.timezone.TzJarUtil;
import com.tridium.timezone.TzXmlDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.Property;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Time zones in the running station: the zones of the time zone database
 * (defaults/timezones.xml) and the times shown in them.
 */
public class ZoneJobs
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    TestStation.boot();
  }

  /**
   * A time kept in the station shows in the zone its slot's facets name,
   * with that zone's offset and daylight time.
   */
  @Test
  public void timeShowsInNamedZone()
    throws Exception
  {
    BStation station = TestStation.boot();
    BComponent c = new BComponent();
    station.add("zoneJobs", c);
    BFacets facets = (BFacets)BFacets.DEFAULT.decodeFromString("TimeZone=z:America/New_York|timeFormat=s:YYYY-MM-DD HH:mm z Z");
    Property p = c.add("at", utc("2024-07-04T16:00:00Z"), 0, facets, null);
    String text = ((BAbsTime)c.get(p)).toString(c.getSlotFacets(p));
    // 16:00 UTC in July is daylight time in New York, -04:00, so 12:00 EDT.
    assertEquals("2024-07-04 12:00 EDT -04:00", text);
    c.set(p, utc("2024-01-15T16:00:00Z"));
    // 16:00 UTC in January is standard time, -05:00, so 11:00 EST.
    assertEquals("2024-01-15 11:00 EST -05:00", ((BAbsTime)c.get(p)).toString(c.getSlotFacets(p)));
    // The component is removed so the station keeps no slot from this test.
    station.remove("zoneJobs");
  }

  /**
   * Daylight time starts and ends at the database's rules: wall time in
   * New York, UTC in Berlin; UTC has none.
   */
  @Test
  public void transitions()
    throws Exception
  {
    BTimeZone ny = BTimeZone.getTimeZone("America/New_York");
    // Spring forward at 02:00 local standard time, which is 07:00Z; local 02:00 to 02:59 is never
    // shown.
    assertEquals("2024-03-10T01:59:59.000-05:00", in(ny, "2024-03-10T06:59:59Z"));
    assertEquals("2024-03-10T03:00:00.000-04:00", in(ny, "2024-03-10T07:00:00Z"));
    // Fall back at 02:00 local daylight time, which is 06:00Z; local 01:00 to 01:59 shows twice.
    assertEquals("2024-11-03T01:59:59.000-04:00", in(ny, "2024-11-03T05:59:59Z"));
    assertEquals("2024-11-03T01:00:00.000-05:00", in(ny, "2024-11-03T06:00:00Z"));

    BTimeZone berlin = BTimeZone.getTimeZone("Europe/Berlin");
    // Berlin changes at 01:00 UTC on both dates: 02:00 becomes 03:00 in March and 03:00 becomes
    // 02:00 in October.
    assertEquals("2024-03-31T01:59:59.000+01:00", in(berlin, "2024-03-31T00:59:59Z"));
    assertEquals("2024-03-31T03:00:00.000+02:00", in(berlin, "2024-03-31T01:00:00Z"));
    assertEquals("2024-10-27T02:59:59.000+02:00", in(berlin, "2024-10-27T00:59:59Z"));
    assertEquals("2024-10-27T02:00:00.000+01:00", in(berlin, "2024-10-27T01:00:00Z"));

    // The default zone is UTC, so the time shows with Z and no shift.
    assertEquals("2024-07-04T16:00:00.000Z", in(BTimeZone.DEFAULT, "2024-07-04T16:00:00Z"));
    assertEquals("UTC", BTimeZone.DEFAULT.getShortDisplayName(utc("2024-07-04T16:00:00Z"), null));

    // An id the database lacks is refused.
    try { BTimeZone.getTimeZone("Mars/Olympus"); fail(); } catch (TimeZoneException expected) {}
  }

  /**
   * The decoder's rule forms: an "on or after" day gives the same rule as
   * the week form; a rule with neither day nor week, or a zone with no
   * offset, is refused.
   */
  @Test
  public void decoderRules()
    throws Exception
  {
    // "8..." is the first Sunday on or after the 8th, so the second Sunday: 10 March 2024; "1..."
    // is the first Sunday of November: 3 November 2024.
    BTimeZone tz = TzXmlDecoder.getTimeZone(xml(
      "<tz id='Test/East' utcOffset='-5h'><dst savings='1h'>" +
      "<start month='march' day='8...' weekday='sunday' time='2:00'/>" +
      "<end month='november' day='1...' weekday='sunday' time='2:00'/></dst></tz>"), false);
    assertEquals("2024-03-10T03:00:00.000-04:00", in(tz, "2024-03-10T07:00:00Z"));
    assertEquals("2024-11-03T01:00:00.000-05:00", in(tz, "2024-11-03T06:00:00Z"));

    try
    {
      // The start rule has neither day nor week.
      TzXmlDecoder.getTimeZone(xml("<tz id='Test/Bad' utcOffset='1h'><dst savings='1h'>" +
        "<start month='march' weekday='sunday' time='1:00'/><end month='october' week='last' weekday='sunday' time='1:00'/></dst></tz>"));
      fail();
    }
    catch (XException expected) {}
    // A zone without utcOffset is refused.
    try { TzXmlDecoder.getTimeZone(xml("<tz id='Test/NoOffset'/>")); fail(); } catch (XException expected) {}
  }

  /**
   * Of a jar of zones, the zones the database has are taken and the
   * others, class files and META-INF left out.
   */
  @Test
  public void zonesOfJar()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(bytes))
    {
      for (String name : new String[] { "META-INF/zones.txt", "America/New_York", "Mars/Olympus", "Zone.class", "Europe/Berlin" })
      {
        jar.putNextEntry(new JarEntry(name));
        // The results are the database's own instances, so the entry contents play no part in
        // these checks.
        jar.write(new byte[] { 1, 2, 3 });
        jar.closeEntry();
      }
    }
    Array<BTimeZone> zones = TzJarUtil.getTimeZones(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(2, zones.size());
    // Zones come back in jar order.
    assertSame(BTimeZone.getTimeZone("America/New_York"), zones.get(0));
    assertSame(BTimeZone.getTimeZone("Europe/Berlin"), zones.get(1));
  }

  private static BAbsTime utc(String s)
    throws Exception
  {
    return (BAbsTime)BAbsTime.DEFAULT.decodeFromString(s);
  }

  private static String in(BTimeZone tz, String utc)
    throws Exception
  {
    return BAbsTime.make(utc(utc), tz).encodeToString();
  }

  private static XElem xml(String s)
    throws Exception
  {
    return XParser.make(new ByteArrayInputStream(s.getBytes("UTF-8"))).parse();
  }
}
