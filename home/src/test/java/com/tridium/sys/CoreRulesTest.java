/*
 * Tests core runtime rules after the runtime is booted once for the class, with its home and user
 * home under target. They cover the registry and licence tools, a value document round trip (plain
 * and zipped), compiled slots, ord normalization and resolution, and time value encoding. out()
 * captures what a tool's main prints so it can be asserted.
 */
package com.tridium.sys;

import static org.junit.Assert.*;

import com.tridium.sys.license.dom.LicenseTest;
import com.tridium.sys.registry.RegTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.*;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BFacetsMap;
import javax.baja.util.BStreetAddress;
import javax.baja.util.BTypeSpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core's rules, run in a booted runtime (the homes that the build lays out).
 */
public class CoreRulesTest
{
  @BeforeClass
  public static void boot()
  {
    System.setProperty("niagara.home", new File("target/home").getAbsolutePath());
    System.setProperty("niagara.user.home", new File("target/user").getAbsolutePath());
    Nre.boot();
  }

  /** Runs main and returns what it printed. */
  static String out(Runnable main)
  {
    // System.out is swapped for an autoflushing stream on a buffer, and the finally block restores
    // it even when main throws.
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try { main.run(); }
    finally { System.setOut(old); }
    return buf.toString();
  }

  @Test
  public void toolsBehindTheLicenceCheck() throws Exception
  {
    // The output must begin with the queried type and list baja:Folder among the results.
    String s = out(() -> RegTool.main(new String[] { "types", "baja:Component" }));
    assertTrue(s, s.startsWith("Types: baja:Component"));
    assertTrue(s, s.contains("baja:Folder"));
    // No vendor licence file is installed here, so LicenseTest's main stops at its first read
    // (it loads the file it did not find); its other tries make licences of their own.
    try { LicenseTest.main(new String[0]); fail(); }
    catch (NullPointerException e) { }
    LicenseTest t = new LicenseTest();
    t.fromScratch();
    t.licenseSet();
    // Removes the test licence folder and its files, so later runs start without them.
    File dir = new File("target/home/security/licenses/test");
    for (File f : dir.listFiles()) f.delete();
    dir.delete();
  }

  @Test
  public void valueDocRoundTrip() throws Exception
  {
    // Each property of kid holds a different value type, and the string holds markup characters
    // that the encoder must escape.
    BComponent root = new BComponent();
    BComponent kid = new BComponent();
    root.add("kid", kid);
    kid.add("s", BString.make("a<b&\"c\""));
    kid.add("i", BInteger.make(-7));
    kid.add("l", BLong.make(Long.MAX_VALUE));
    kid.add("f", BFloat.make(1.5f));
    kid.add("d", BDouble.make(-2.25));
    kid.add("b", BBoolean.TRUE);
    kid.add("t", BAbsTime.make(1700000000123L));
    kid.add("r", BRelTime.makeMinutes(90));
    kid.add("o", BOrd.make("slot:/a/b"));
    kid.add("e", BWeekday.friday);
    kid.add("x", BFacets.make("units", BString.make("m"), "precision", BInteger.make(2)));
    kid.add("y", BTypeSpec.make("baja:Folder"));
    for (boolean zip : new boolean[] { false, true })
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      ValueDocEncoder enc = new ValueDocEncoder(buf);
      enc.setZipped(zip);
      enc.encodeDocument(root);
      enc.close();
      byte[] doc = buf.toByteArray();
      // A zip archive starts with the bytes 'P' 'K', so this tells zipped output from plain.
      assertEquals(zip, doc[0] == 'P' && doc[1] == 'K');
      // Plain: the module is declared once, under a key of its own.
      if (!zip) assertEquals(1, new String(doc, "UTF-8").split(" m=\"baja=baja\"").length - 1);
      BComponent back = (BComponent)new ValueDocDecoder(new ByteArrayInputStream(doc)).decodeDocument();
      BComponent k = (BComponent)back.get("kid");
      for (String n : new String[] { "s", "i", "l", "f", "d", "b", "t", "r", "o", "e", "x", "y" })
        assertEquals(n, kid.get(n), k.get(n));
      assertTrue(root.equivalent(back));
    }

    // a property that a struct no longer has is skipped, and the properties after it still decode
    BComponent c = new BComponent();
    BStreetAddress a = new BStreetAddress();
    a.setCity("Rome");
    a.setZip("00100");
    c.add("a", a);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ValueDocEncoder enc = new ValueDocEncoder(buf);
    enc.encodeDocument(c);
    enc.close();
    // The regex captures the city element and writes an unknown "gone" property in front of it,
    // with $1 putting the city back; the decoder must skip "gone" and still read city and zip.
    String doc = buf.toString("UTF-8").replaceFirst("(<p n=\"city\"[^>]*/>)", "<p n=\"gone\" t=\"baja:String\" v=\"x\"/>$1");
    assertTrue(doc, doc.contains("\"gone\""));
    BStreetAddress back = (BStreetAddress)((BComponent)new ValueDocDecoder(new ByteArrayInputStream(doc.getBytes("UTF-8"))).decodeDocument()).get("a");
    assertEquals("Rome", back.getCity());
    assertEquals("00100", back.getZip());

    // an equal slot facets map decoded from text in another order keeps the encoding it had
    BFacetsMap m = (BFacetsMap)BFacetsMap.DEFAULT.decodeFromString("{a=min\\=i:1;b=max\\=i:2;}");
    // The second text puts the keys in the other order and adds a leading space, yet the maps
    // compare equal.
    assertEquals(m, BFacetsMap.DEFAULT.decodeFromString(" {b=max\\=i:2;a=min\\=i:1;}"));
    assertEquals("{a=min\\=i:1;b=max\\=i:2;}", m.encodeToString());
  }

  @Test
  public void compiledSlots()
  {
    BStreetAddress a = new BStreetAddress();
    // getProperty returns the same Property instance as the static field, so both forms of set and
    // get reach the same slot.
    assertSame(BStreetAddress.city, a.getProperty("city"));
    a.set(BStreetAddress.city, BString.make("Rome"));
    assertEquals("Rome", a.getCity());
    a.set("zip", BString.make("00100"));
    assertEquals(BString.make("00100"), a.get(BStreetAddress.zip));
    assertEquals(5, a.getPropertiesArray().length);
    // A name that is not among the five compiled properties throws NoSuchSlotException.
    try { a.set("country", BString.make("IT")); fail(); }
    catch (NoSuchSlotException e) { }
  }

  @Test
  public void ords() throws Exception
  {
    // The relative slot:c is appended to the path /a/b; in the next case, a later absolute slot
    // path replaces the earlier one.
    assertEquals("slot:/a/b/c", BOrd.make("slot:/a/b|slot:c").normalize().toString());
    assertEquals("local:|slot:/x", BOrd.make("local:|slot:/a|slot:/x").normalize().toString());
    assertEquals(2, BOrd.make("local:|slot:/a").parse().length);

    // The absolute ord resolves from the space's root, and the relative one from the component it
    // is given.
    BComponentSpace space = new BComponentSpace("test", null, null);
    BComponent root = new BComponent();
    BComponent a = new BComponent();
    BComponent b = new BComponent();
    root.add("a", a);
    a.add("b", b);
    space.setRootComponent(root);
    assertSame(b, BOrd.make("slot:/a/b").get(space));
    assertSame(b, BOrd.make("slot:b").get(a));
  }

  @Test
  public void times() throws Exception
  {
    // The -05:00 offset survives the round trip; the millis are those of the same instant in UTC,
    // 2024-02-01T04:59:59.123Z.
    String s = "2024-01-31T23:59:59.123-05:00";
    BAbsTime t = (BAbsTime)BAbsTime.DEFAULT.decodeFromString(s);
    assertEquals(1706763599123L, t.getMillis());
    assertEquals(s, t.encodeToString());
    assertEquals("1970-01-01T00:00:00.001Z", BAbsTime.make(BAbsTime.make(1), BTimeZone.DEFAULT).encodeToString());
    assertSame(BAbsTime.NULL, t.decodeFromString("null"));
    BRelTime r = BRelTime.makeHours(2);
    // A relative time encodes as milliseconds: 2 h × 3600 s × 1000 = 7200000.
    assertEquals("7200000", r.encodeToString());
    assertEquals(r, r.decodeFromString("7200000"));
    // BTime wraps past midnight: 01:00 minus 2 hours is 23:00.
    assertEquals(BTime.make(23, 0, 0), BTime.make(1, 0, 0).add(BRelTime.makeHours(-2)));
    for (String bad : new String[] { "2024-02-30T00:00:00Z", "1.5" })
    {
      // The length picks the decoder: the date string goes to t and "1.5" goes to r. February 30
      // is not a date, and a fraction is not accepted as millis, so each must throw an
      // IOException.
      try { (bad.length() > 3 ? t : r).decodeFromString(bad); fail(bad); }
      catch (java.io.IOException e) { }
    }
  }
}
