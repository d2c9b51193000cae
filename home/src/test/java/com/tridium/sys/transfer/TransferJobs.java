package com.tridium.sys.transfer;

import static org.junit.Assert.*;

import com.tridium.sys.station.TestStation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.util.BFolder;
import javax.baja.util.BNameMap;
import javax.baja.util.BWsAnnotation;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transfer jobs in the running station, started as the program
 * starts them: copy, duplicate and move through a Mark (CompToComp),
 * copy into a station directory (CompToBog), delete and undelete
 * through a DeleteOp that the component space runs.
 */
public class TransferJobs
{
  /**
   * The station is shared by every test in the JVM and keeps what each adds, so each test uses its
   * own folder names.
   */
  @BeforeClass public static void boot() throws Exception { TestStation.boot(); }

  /**
   * A and B, B's value linked from A's, copied to another folder at an
   * origin and duplicated in their own: the copies keep their values,
   * display names and positions (moved to the origin, or staggered),
   * and the link joins the copies; undo drops the duplicates.
   */
  @Test
  public void copyAndDuplicate()
    throws Exception
  {
    BFolder from = folder("TransferCopyFrom");
    BFolder to = folder("TransferCopyTo");
    Mark mark = pair(from);
    // The copy carries A's display name into the target folder's map, and the duplicate adds it
    // under A1.
    from.add("displayNames", BNameMap.make(BNameMap.NULL, "A", "Alpha"));

    BComponent params = new BComponent();
    // The origin places the first copy at (100,50); the others keep their offset from it: B's
    // (25,40) minus A's (20,30) gives (105,60).
    params.add("origin", BWsAnnotation.make(100, 50));
    TransferResult r = mark.copyTo(to, params, null);
    assertArrayEquals(new String[] { "A", "B" }, r.getInsertNames());
    assertLinkedCopies(to, "A", "B", from);
    assertEquals(BWsAnnotation.make(100, 50), get(to, "A").get("wsAnnotation"));
    assertEquals(BWsAnnotation.make(105, 60), get(to, "B").get("wsAnnotation"));
    assertEquals("Alpha", ((BNameMap)to.get("displayNames")).get("A").getFormat());

    // A and B are taken in their own folder, so the duplicates are A1 and B1; without an origin
    // A's (20,30) is staggered to (21,31).
    r = mark.copyTo(from, null);
    assertArrayEquals(new String[] { "A1", "B1" }, r.getInsertNames());
    assertLinkedCopies(from, "A1", "B1", from);
    assertEquals(BWsAnnotation.make(21, 31), get(from, "A1").get("wsAnnotation"));
    assertEquals("Alpha", ((BNameMap)from.get("displayNames")).get("A1").getFormat());

    r.undo();
    assertNull(from.get("A1"));
    assertNull(from.get("B1"));
  }

  /**
   * A and B copied into a station directory: a zipped bog file named
   * after A that holds both, their values, and the link between them.
   */
  @Test
  public void copyToBog()
    throws Exception
  {
    Mark mark = pair(folder("TransferBogFrom"));
    BDirectory dir = (BDirectory)BOrd.make("file:^").resolve(TestStation.boot()).get();

    String name = mark.copyTo(dir, null).getInsertNames()[0];
    // A number is added to the name when A.bog is taken.
    assertTrue(name, name.matches("A[0-9]*\\.bog"));
    BComponent bog = (BComponent)new ValueDocDecoder((BIFile)dir.getNavChild(name)).decodeDocument();
    BComponent a = get(bog, "A");
    assertEquals(7, value(a), 0);
    assertEquals(7, value(get(bog, "B")), 0);
    // In the bog B's link names its source by handle ord, which must be that of the decoded A.
    assertEquals(a.getHandleOrd(), get(bog, "B").getLinks()[0].getSourceOrd());
  }

  /**
   * B alone, whose link comes from A outside the copied set: a plain
   * copy drops the link, keepAllLinks keeps it to A; a move keeps it,
   * and undo moves B back.
   */
  @Test
  public void linksLeavingTheCopiedSet()
    throws Exception
  {
    BFolder from = folder("TransferLinksFrom");
    BFolder to = folder("TransferLinksTo");
    pair(from);
    BComponent a = get(from, "A");
    // Only B is marked, so A, the source of B's link, is outside the copied set.
    Mark b = new Mark(from.get("B"), "B");

    b.copyTo(to, null);
    assertEquals(0, get(to, "B").getLinks().length);

    BComponent params = new BComponent();
    params.add("keepAllLinks", BBoolean.TRUE);
    // B is taken in to by the first copy, so the name comes from the result.
    String kept = b.copyTo(to, params, null).getInsertNames()[0];
    assertSame(a, get(to, kept).getLinks()[0].getSourceComponent());

    // A fresh Mark of the original B, which is still in from.
    TransferResult r = new Mark(from.get("B"), "B").moveTo(to, null);
    BComponent moved = get(to, r.getInsertNames()[0]);
    assertNull(from.get("B"));
    a.set("value", BDouble.make(8));
    // After the move A's value still reaches B, so the link stays.
    assertEquals(8, value(moved), 0);

    r.undo();
    assertNull(to.get(r.getInsertNames()[0]));
    a.set("value", BDouble.make(9));
    // B is back in from and still linked from A.
    assertEquals(9, value(get(from, "B")), 0);
  }

  /**
   * B deleted, whose value comes from A by a link and goes on to C by
   * another: both links go; the op written out and read back
   * undeletes B with its value and both links.
   */
  @Test
  public void deleteAndUndelete()
    throws Exception
  {
    BFolder from = folder("TransferDelete");
    pair(from);
    BComponent b = get(from, "B");
    BComponent c = component();
    from.add("C", c);
    // C is linked from B, so B is both the target and the source of a link.
    c.add(null, c.makeLink(b, b.getSlot("value"), c.getSlot("value"), null));

    DeleteOp op = DeleteOp.make(new Mark(b), null).delete();
    assertNull(from.get("B"));
    // The link stored on C goes with B.
    assertEquals(0, c.getLinks().length);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    op.write(out);
    // The op is read back from the bytes into the folder's space, so the undelete uses only what
    // write() put out.
    DeleteOp.make(from.getComponentSpace(), null, new ByteArrayInputStream(out.toByteArray())).undelete();
    assertEquals(7, value(get(from, "B")), 0);
    get(from, "A").set("value", BDouble.make(8));
    // A's 8 reaching B and then C shows both links restored.
    assertEquals(8, value(get(from, "B")), 0);
    assertEquals(8, value(c), 0);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** A new folder in the station. */
  private static BFolder folder(String name)
    throws Exception
  {
    BFolder f = new BFolder();
    TestStation.boot().add(name, f);
    return f;
  }

  /** A component with a double "value" of 0. */
  private static BComponent component()
  {
    BComponent c = new BComponent();
    c.add("value", BDouble.make(0));
    return c;
  }

  /**
   * A at (20,30) and B at (25,40) in the folder, B's value linked from
   * A's, A's value 7: the mark of both.
   */
  private static Mark pair(BComponent f)
  {
    BComponent a = component();
    BComponent b = component();
    a.add("wsAnnotation", BWsAnnotation.make(20, 30));
    b.add("wsAnnotation", BWsAnnotation.make(25, 40));
    f.add("A", a);
    f.add("B", b);
    b.add(null, b.makeLink(a, a.getSlot("value"), b.getSlot("value"), null));
    // Set after the link exists so the value flows to B; the assert checks that before the mark is
    // taken.
    a.set("value", BDouble.make(7));
    assertEquals(7, value(b), 0);
    return new Mark(new BObject[] { a, b }, new String[] { "A", "B" });
  }

  /** The copies hold value 7 and are linked to each other, not to the sources in from. */
  private static void assertLinkedCopies(BComponent parent, String an, String bn, BComponent from)
  {
    BComponent a2 = get(parent, an);
    BComponent b2 = get(parent, bn);
    assertEquals(7, value(a2), 0);
    assertEquals(7, value(b2), 0);
    // The copied B follows the copied A while the source B keeps 7, so the copied link joins the
    // copies.
    a2.set("value", BDouble.make(9));
    assertEquals(9, value(b2), 0);
    assertEquals(7, value(get(from, "B")), 0);
  }

  private static BComponent get(BComponent parent, String name)
  {
    return (BComponent)parent.get(name);
  }

  private static double value(BComponent c)
  {
    return ((BDouble)c.get("value")).getDouble();
  }
}
