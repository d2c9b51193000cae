package com.tridium.rpc;

import static org.junit.Assert.*;

import com.tridium.json.JSONArray;
import com.tridium.sys.station.TestStation;
import com.tridium.util.NiagaraRpcUtil;

import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.util.BFormat;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualCacheCallbacks;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rpc: BFormatRpc and BNavMonitorRpc answer calls made through
 * NiagaraRpcUtil, the dispatcher a client's request arrives at.
 */
public class RpcJobs
{
  static
  {
    // a short cache life, read when the virtual cache first loads
    System.setProperty("niagara.virtual.cache.maxLifeDefault", "1000");
  }

  @BeforeClass public static void boot() throws Exception { TestStation.boot(); }

  /** The context the request arrives with. */
  private final Context cx = new BasicContext();

  /**
   * formatRpc over fox formats a station component with a format held in
   * the station, each ord taken relative to the caller's session; an entry
   * that does not decode or resolve answers ERROR.
   */
  @Test
  public void formatRpcFormatsStationValues()
    throws Exception
  {
    BStation station = TestStation.boot();
    BComponent c = new BComponent();
    c.add("value", BDouble.make(42));
    c.add("format", BFormat.make("v=%value%"));
    station.add("RpcJobsFormat", c);

    // There are three entries: one that formats, one whose target ord resolves to nothing, and a
    // string that is not an encoded FormatRpcInfo. The answers keep this order.
    JSONArray list = new JSONArray()
      .put(new FormatRpcInfo("station:|slot:/RpcJobsFormat/format", "ip:127.0.0.1|fox:|station:|slot:/RpcJobsFormat").toString())
      .put(new FormatRpcInfo("station:|slot:/RpcJobsFormat/format", "station:|slot:/Nope").toString())
      .put("not encoded");
    // The call's arguments are a single array holding the list.
    Optional<Object> r = NiagaraRpcUtil.rpc(TransportType.fox, false, "127.0.0.1",
      BOrd.make("type:baja:FormatRpc"), "formatRpc", new JSONArray().put(list), cx);
    JSONArray a = (JSONArray)r.get();
    assertEquals(3, a.length());
    // 42 formatted by "v=%value%" gives v=42.00.
    assertEquals("v=42.00", a.get(0));
    assertEquals(BFormatRpc.ERROR, a.get(1));
    assertEquals(BFormatRpc.ERROR, a.get(2));
  }

  /**
   * touchOrds over box marks the virtual components it names active: one
   * that a client keeps touching outlives its cache life, an untouched one
   * is dropped; over fox it is refused.
   */
  @Test
  public void touchOrdsKeepsVirtualsOverBoxOnly()
    throws Exception
  {
    BVirtualGateway gw = new BVirtualGateway() {};
    TestStation.boot().add("RpcJobsGw", gw, Flags.TRANSIENT);
    BComponent root = gw.getVirtualSpace().getRootComponent();
    root.add("touched", new BVirtualComponent());
    root.add("idle", new BVirtualComponent());
    // The first entry is the virtual space's ord, then come ords within it; the missing
    // "slot:/Nope" does not fail the call.
    JSONArray data = new JSONArray().put("station:|slot:/RpcJobsGw|virtual:")
      .put(new JSONArray().put("slot:/touched").put("slot:/Nope"));
    long life = VirtualCacheCallbacks.MAX_CACHE_LIFE.getMillis();
    // The loop is bounded at twice the cache life plus 5 s (7000 ms at a 1000 ms life) and ends as
    // soon as idle is dropped; each 100 ms pass touches the touched component again.
    for (long t = 0; t < 2 * life + 5000 && root.get("idle") != null; t += 100)
    {
      Optional<Object> r = NiagaraRpcUtil.rpc(TransportType.box, false, "127.0.0.1",
        BOrd.make("type:baja:NavMonitorRpc"), "touchOrds", data, cx);
      assertFalse(r.isPresent());
      Thread.sleep(100);
    }
    assertNull(root.get("idle"));
    assertNotNull(root.get("touched"));
    TestStation.boot().remove("RpcJobsGw");
    try
    {
      // touchOrds is offered over box only, so fox finds no method.
      NiagaraRpcUtil.rpc(TransportType.fox, false, "127.0.0.1",
        BOrd.make("type:baja:NavMonitorRpc"), "touchOrds", data, cx);
      fail();
    }
    catch (NoSuchMethodException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Cannot find matching transport"));
    }
  }

}
