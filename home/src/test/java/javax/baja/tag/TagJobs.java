package javax.baja.tag;

import static org.junit.Assert.*;

import com.tridium.sys.station.TestStation;

import java.util.Arrays;
import java.util.HashSet;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BMarker;
import javax.baja.sys.BRelation;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Direct tags and relations of components in the running station; no tag
 * dictionary service is installed, so only direct tags are seen.
 */
public class TagJobs
{
  @BeforeClass public static void boot() throws Exception { station = TestStation.boot(); }

  /**
   * Tags set on a component are metadata properties that read back as tags;
   * a multi-value tag holds a set; removing drops the property.
   */
  @Test
  public void componentTags()
  {
    BComponent c = add("TagJobsTags");
    Id site = Id.newId("hs:site");
    Id geo = Id.newId("hs:geoCity");
    Id kind = Id.newId("n:kind");

    assertTrue(c.tags().set(site, BMarker.MARKER));
    assertTrue(c.tags().set(geo, BString.make("Leeds")));
    assertTrue(Flags.isMetadata(c, c.getSlot("hs$3asite")));
    assertEquals(BString.make("Leeds"), c.tags().get(geo).get());
    assertFalse(c.tags().set(geo, BString.make("Leeds")));
    assertTrue(c.tags().set(geo, BString.make("York")));
    assertEquals(BString.make("York"), c.tags().get(geo).get());

    assertTrue(c.tags().addMulti(kind, Arrays.asList(BString.make("a"), BString.make("b"))));
    assertTrue(c.tags().addMulti(kind, BString.make("c")));
    assertTrue(c.tags().isMulti(kind));
    assertEquals(new HashSet<BIDataValue>(Arrays.asList(BString.make("a"), BString.make("b"), BString.make("c"))),
      new HashSet<>(c.tags().getValues(kind)));
    assertEquals(5, c.tags().getAll().size());
    assertEquals(2, c.tags().getInDictionary("hs").size());

    assertTrue(c.tags().remove(geo, BString.make("York")));
    assertFalse(c.tags().contains(geo));
    assertNull(c.getSlot("hs$3ageoCity"));
    assertTrue(c.tags().removeAll(kind));
    assertNull(c.getSlot("n$3akind"));
    assertEquals(1, c.tags().getAll().size());
  }

  /**
   * A tag id that maps to a property that cannot hold a tag, or a value of
   * another type than the tag's, is refused; plain properties are no tags.
   */
  @Test
  public void componentTagRules()
  {
    BComponent c = add("TagJobsRules");
    c.add("value", BDouble.make(1));
    c.add("kid", new BComponent());
    c.add("temp", BString.make("t"), Flags.TRANSIENT);
    assertTrue(c.tags().getAll().isEmpty());
    assertFalse(c.tags().isMulti(Id.newId("value")));

    assertTrue(c.tags().set(Id.newId("hs:area"), BDouble.make(3)));
    try { c.tags().set(Id.newId("hs:area"), BString.make("x")); fail(); }
    catch (IllegalArgumentException e) { }
    try { c.tags().set(Id.newId("kid"), BMarker.MARKER); fail(); }
    catch (IllegalArgumentException e) { }
    try { c.tags().set(Id.newId("temp"), BString.make("u")); fail(); }
    catch (IllegalArgumentException e) { }
    try { c.tags().addMulti(Id.newId("hs:area"), BDouble.make(4)); fail(); }
    catch (IllegalArgumentException e) { }
    assertEquals(BDouble.make(3), c.tags().get(Id.newId("hs:area")).get());
  }

  /**
   * A relation added from one component to another is outbound from it,
   * shows inbound on the endpoint through its knob, carries tags, and is
   * removed again.
   */
  @Test
  public void componentRelations()
  {
    BComponent a = add("TagJobsFrom");
    BComponent b = add("TagJobsTo");
    Id equipRef = Id.newId("hs:equipRef");

    Relation r = a.relations().add(equipRef, b);
    assertTrue(r instanceof BRelation);
    assertSame(a, ((BRelation)r).getRelationComponent());
    assertTrue(r.isOutbound());
    assertNotNull(((BRelation)r).getRelationKnob());

    Relation out = a.relations().get(equipRef, Relations.OUT).get();
    assertSame(b, out.getEndpoint());
    assertFalse(a.relations().get(equipRef, Relations.IN).isPresent());
    Relation in = b.relations().get(equipRef, Relations.IN).get();
    assertSame(a, in.getEndpoint());

    // tags of a relation live in its facets
    assertTrue(r.tags().set(Id.newId("n:weight"), BBoolean.TRUE));
    assertEquals(BBoolean.TRUE, out.tags().get(Id.newId("n:weight")).get());
    assertEquals(1, in.tags().getAll().size());
    assertTrue(r.tags().set(Id.newId("n:weight"), BBoolean.FALSE));
    assertFalse(r.tags().set(Id.newId("n:weight"), BBoolean.FALSE));
    assertEquals(BBoolean.FALSE, out.tags().get(Id.newId("n:weight")).get());
    assertTrue(r.tags().remove(Id.newId("n:weight"), BBoolean.FALSE));
    assertTrue(r.tags().getAll().isEmpty());

    // of two relations with the same id, the one to the given endpoint is removed
    BComponent c = add("TagJobsToo");
    a.relations().add(equipRef, c);
    assertTrue(a.relations().remove(equipRef, c));
    assertSame(b, a.relations().get(equipRef, Relations.OUT).get().getEndpoint());

    assertTrue(a.relations().remove(equipRef, b));
    assertTrue(a.relations().isEmpty());
    assertTrue(b.relations().isEmpty());
    assertFalse(a.relations().remove(equipRef, b));
  }

  /**
   * An inbound relation is held by the endpoint and points back; only a
   * BRelation can be added.
   */
  @Test
  public void relationRules()
  {
    BComponent a = add("TagJobsIn");
    BComponent b = add("TagJobsOut");
    Id siteRef = Id.newId("hs:siteRef");

    Relation r = a.relations().add(siteRef, b, Relation.INBOUND);
    assertSame(b, ((BRelation)r).getRelationComponent());
    assertSame(a, r.getEndpoint());
    assertSame(b, a.relations().get(siteRef, Relations.IN).get().getEndpoint());
    assertSame(a, b.relations().get(siteRef, Relations.OUT).get().getEndpoint());

    try { a.relations().add(new BasicRelation(siteRef, b)); fail(); }
    catch (IllegalArgumentException e) { }
  }

  private static BComponent add(String name)
  {
    BComponent c = new BComponent();
    station.add(name + "?", c);
    return c;
  }

  private static BStation station;
}
