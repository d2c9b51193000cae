package com.tridium.sys.station;

import static org.junit.Assert.*;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BHTTPBasicAuthenticationScheme;
import com.tridium.history.BHistory;
import com.tridium.history.BHistoryTimeQuery;
import com.tridium.history.audit.BAuditHistoryService;
import com.tridium.history.audit.BAuditRecord;
import com.tridium.sys.Nre;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Tables;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistoryException;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BLocalHost;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Histories in the demo station: the history service keeps its database in
 * the station folder, and the audit history service records the station's
 * audit events into the history /demo/AuditHistory. The last test stops the
 * station and loads it again in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    TestStation.boot(TestStation.userHome(), "demo");
    BRole admin = new BRole();
    admin.setPermissions(BPermissionsMap.SUPER_USER);
    BRoleService.getService().add("admin", admin);
    BUser ann = new BUser();
    ann.setRoles("admin");
    BUserService.getService().add("ann", ann);
    ((BPasswordAuthenticator)ann.getAuthenticator()).setPassword(BPassword.make("Secret123x"));
  }

  /** A property change and a login become audit records, in order, with their user and values. */
  @Test
  public void a_audit()
    throws Exception
  {
    int before = audits().size();
    change(5);
    BUser ann = BUserService.getService().getUser("ann");
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    TestSession s = new TestSession();
    assertSame(ann, authn.authenticate(s, ann, TestSession.login("ann", "Secret123x"), new BHTTPBasicAuthenticationScheme()));

    List<BAuditRecord> audits = audits();
    assertEquals(before + 2, audits.size());
    BAuditRecord changed = audits.get(before);
    assertEquals("Changed", changed.getOperation());
    assertEquals("/Source", changed.getTarget());
    assertEquals("value", changed.getSlotName());
    assertEquals(BDouble.make(0).toString(), changed.getOldValue());
    assertEquals(BDouble.make(5).toString(), changed.getValue());
    assertEquals("ann", changed.getUserName());
    BAuditRecord login = audits.get(before + 1);
    assertEquals("Login", login.getOperation());
    assertEquals("test", login.getTarget());
    assertEquals("true", login.getValue());
    assertEquals("ann", login.getUserName());
    assertFalse(login.getTimestamp().isBefore(changed.getTimestamp()));
    assertEquals(login.getOperation(), ((BAuditRecord)audit().getLastRecord()).getOperation());
  }

  /**
   * A time query returns just the records of its range, ascending and
   * descending, and in a copy sorted in memory; a record that fails to
   * encode is not appended in part.
   */
  @Test
  public void b_timeQuery()
  {
    BHistoryId id = BHistoryId.make("demo", "Temperature");
    try (HistoryDatabaseConnection conn = db())
    {
      conn.createHistory(new BHistoryConfig(id, BTypeSpec.make("history", "NumericTrendRecord")));
      for (int i = 0; i < 6; ++i)
      {
        BNumericTrendRecord r = new BNumericTrendRecord();
        r.setTimestamp(at(i));
        r.setValue(i);
        conn.append(conn.getHistory(id), r);
      }
      BHistory history = (BHistory)conn.getHistory(id);
      assertEquals("[2.0, 3.0, 4.0]", values(new BHistoryTimeQuery(history, at(2), at(4), false)));
      assertEquals("[4.0, 3.0, 2.0]", values(new BHistoryTimeQuery(history, at(2), at(4), true)));
      // read into memory and sorted by value, the rows walk in the sorted order
      BHistoryTimeQuery query = new BHistoryTimeQuery(history, at(2), at(4), false);
      assertEquals("[4.0, 3.0, 2.0]", values(Tables.slurp(query).sort(query.getColumns().get("value"), false)));

      // a record too long to encode is refused and leaves the records as they were
      BHistoryId textId = BHistoryId.make("demo", "Text");
      conn.createHistory(new BHistoryConfig(textId, BTypeSpec.make("history", "StringTrendRecord")));
      BHistory text = (BHistory)conn.getHistory(textId);
      BStringTrendRecord r = new BStringTrendRecord();
      r.setTimestamp(at(0));
      r.setValue("x".repeat(70000));
      try { conn.append(text, r); fail(); }
      catch (HistoryException e) { }
      r.setTimestamp(at(1));
      r.setValue("ok");
      conn.append(text, r);
      try (Cursor<BHistoryRecord> c = new BHistoryTimeQuery(text, null, null, false).cursor())
      {
        assertTrue(c.next());
        assertEquals("ok", ((BStringTrendRecord)c.get()).getValue());
        assertFalse(c.next());
      }
    }
  }

  /**
   * With enabled false nothing is recorded, and the audit history is still
   * there after the station is stopped and loaded again.
   */
  @Test
  public void d_disabledAndRestart()
    throws Exception
  {
    audit().setEnabled(false);
    int before = audits().size();
    change(7);
    assertEquals(before, audits().size());

    // stop, then load the saved station again as a new start of the station would
    Station.shutdown(false);
    Nre.getServiceManager().clearAllServices();
    BLocalHost.INSTANCE.removeNavChild(Station.space);
    Station.stationIsShutdown.set(false);
    TestStation.start();

    assertTrue(new File(Sys.getProtectedStationHome(), "history/demo/AuditHistory/records").isFile());
    assertFalse(audit().getEnabled());
    change(8);
    List<BAuditRecord> audits = audits();
    assertEquals(before, audits.size());
    assertEquals("Login", audits.get(before - 1).getOperation());

    audit().setEnabled(true);
    change(9);
    assertEquals(before + 1, audits().size());
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static BAuditHistoryService audit()
  {
    return (BAuditHistoryService)Sys.getService(BAuditHistoryService.TYPE);
  }

  private static HistoryDatabaseConnection db()
  {
    return ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase().getDbConnection(null);
  }

  /** Ann sets Source.value. */
  private static void change(double value)
  {
    BComponent source = (BComponent)Station.station.get("Source");
    Context cx = new BasicContext(BUserService.getService().getUser("ann"), "en");
    source.set(source.getProperty("value"), BDouble.make(value), cx);
  }

  /** The records of the audit history. */
  private static List<BAuditRecord> audits()
  {
    List<BAuditRecord> list = new ArrayList<>();
    try (HistoryDatabaseConnection conn = db())
    {
      BHistory history = (BHistory)conn.getHistory(BHistoryId.make("demo", "AuditHistory"));
      try (Cursor<BHistoryRecord> c = new BHistoryTimeQuery(history, null, null, false).cursor())
      {
        while (c.next()) list.add((BAuditRecord)c.get());
      }
    }
    return list;
  }

  private static String values(BITable<BHistoryRecord> query)
  {
    List<Double> list = new ArrayList<>();
    try (Cursor<BHistoryRecord> c = query.cursor())
    {
      while (c.next()) list.add(((BNumericTrendRecord)c.get()).getValue());
    }
    return list.toString();
  }

  private static BAbsTime at(int minute)
  {
    return BAbsTime.make(1700000000000L + minute * 60000L);
  }
}
