/*
 * Collects a station's resource usage in resource units, together with named text properties and
 * CPU and heap samples, and converts the whole report to and from a versioned binary form.
 * generate fills it by walking the station's component tree and charging each object, component
 * and leaf property through add. It then records memory, heap, component-count and version
 * properties, capacity data when that licensing is in use, any platform station fault, and last
 * whatever the platform adds. Both add methods raise ruTotal by the same charge, so during
 * generate it equals ruDefault plus the sum of the named categories. generate leaves cpu and mem
 * unset; they must be assigned before encode reads them.
 */
package com.tridium.sys.resource;

import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;

public class ResourceReport
  implements Cloneable
{
  public int[] cpu() { return cpu; }

  public int[] mem() { return mem; }

  public int totalMem() { return totalMem; }

  public String platStationFault() { return platStationFault; }

  public int ruLimit() { return ruLimit; }

  public int ruTotal() { return ruTotal; }

  public int ruDefault() { return ruDefault; }

  public String[] ruCategories()
  {
    // Order follows the HashMap, so categories come out in no defined order.
    return ru.keySet().toArray(new String[ru.size()]);
  }

  public int ru(String category)
  {
    Category entry = (Category)ru.get(category);
    // An unknown category reports zero usage rather than failing.
    return (entry == null) ? 0 : entry.usage;
  }

  public String[] props()
  {
    return props.keySet().toArray(new String[props.size()]);
  }

  public String prop(String key)
  {
    return (String)props.get(key);
  }

  public final void add(int charge)
  {
    // Charges without a category count toward ruDefault, which is reported as the component
    // category.
    ruTotal += charge;
    ruDefault += charge;
  }

  public final void add(String category, int charge)
  {
    ruTotal += charge;
    Category entry = (Category)ru.get(category);
    // The first charge to a category creates its entry at zero before adding.
    if (entry == null) ru.put(category, entry = new Category(category));
    entry.usage += charge;
  }

  public final void put(String key, String value)
  {
    // A later put with the same key replaces the earlier value.
    props.put(key, value);
  }

  void generate(ResourceManager manager)
  {
    BIPlatform plat = Nre.getPlatform();
    totalMem     = plat.getTotalMemory();
    // The limit is copied from the manager, and -1 is reported below as none; usage must be
    // computed before the puts that follow, since they format the totals.
    ruLimit      = manager.ruLimit;

    // calculate resource usage
    computeResourceUnits(Sys.getStation());

    // generate properties
    put("resources.total", rustr(ruTotal));
    put("resources.limit", (ruLimit < 0) ? "none" : rustr(ruLimit));
    put("resources.category.component", rustr(ruDefault));
    String[] rc = ruCategories();
    for (int i=0; i<rc.length; ++i)
      put("resources.category." + rc[i], rustr(ru(rc[i])));

    // memstr takes KB, so the platform values here are formatted as KB.
    put("mem.used", memstr(plat.getMemoryUsage()));
    put("mem.total", memstr(totalMem));

    // heap memory
    long heapTotal = Runtime.getRuntime().totalMemory() / 1024;
    // Runtime reports bytes; dividing by 1024 gives the KB that memstr expects.
    long heapFree  = Runtime.getRuntime().freeMemory() / 1024;
    long heapMax   = Runtime.getRuntime().maxMemory() / 1024;
    put("heap.total", memstr(heapTotal));
    put("heap.free", memstr(heapFree));
    put("heap.max", memstr(heapMax));

    // component info
    put("component.count", ""+Sys.getStation().getComponentSpace().getComponentCount());

    // versions
    AccessController.doPrivileged(new PrivilegedAction()
    {
      // Runs under doPrivileged so reading these system properties uses this class's own
      // permissions rather than those of the code that called generate.
      public Object run()
      {
        put("version.niagara", ""+Sys.getBajaVersion());
        put("version.java", ""+System.getProperty("java.vm.name")+' '+System.getProperty("java.vm.version"));
        put("version.os", ""+System.getProperty("os.arch")+' '+System.getProperty("os.name")+' '+System.getProperty("os.version"));
        return null;
      }
    });

    //
    //  Add in capacity data if capacity licensing enabled
    //
    if (Metrics.isUsingCapacityLicensing())
    {
      // Hands this report to Metrics so that capacity data is added to it.
      Metrics.writeToResourceReport(this);
    }

    // update any hard station faults
    platStationFault = plat.checkForStationFault();

    // ask the platform to add its own stuff to the mix
    plat.queryResources(this);
  }

  /**
   * E.g. a component whose three properties all have a type access other than 7 costs 1 for
   * itself, 20 as a component and 1 for each property, 24 in all, before anything its own fw call
   * adds.
   */
  private void computeResourceUnits(BObject obj)
  {
    // handle this component
    add(ru_self);
    try
    {
      // let the object report its own resource usage
      obj.fw(21, this, null, null, null);
    }
    catch (Exception e)
    {
      // A failure in one object's own report is printed, and the walk still goes on to its
      // children.
      System.out.println("ERROR: ResourceReport on " + obj.getType() + ": " + e);
    }

    // Values that are not complex pay only ru_self.
    if (!(obj instanceof BComplex)) return;

    // handle children
    BComplex c = (BComplex)obj;
    if (c instanceof BComponent) add(ru_component);
    SlotCursor i = c.getProperties();
    while(i.next())
    {
      try
      {
        // only properties with type access 7 are descended into
        if (i.property().getTypeAccess() != 7)
          add(ru_property);
        else
          computeResourceUnits(i.get());
      }
      catch (Exception e)
      {
        // A failing property is skipped, so its siblings are still counted.
        System.out.println("ERROR: ResourceReport: " + e);
      }
    }
  }

  public static String memstr(long kb)
  {
    if (kb < 1024) return kb + " KB";
    // Integer division rounds down, e.g. 1536 gives "1 MB" while 1000 gives "1000 KB".
    return (kb / 1024) + " MB";
  }

  public static String rustr(int ru)
  {
    // E.g. 24500 units become "24.500 kRU".
    return ruFormat.format(ru / (double)ResourceReport.UNITS_PER_KRU);
  }

  @Override
  public Object clone()
  {
    // Cannot fail because the class implements Cloneable; the copy is field by field.
    try { return super.clone(); }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(); }
  }

 /////////////////////////////////////////////////////////////////
 // Encoding/Decoding
 /////////////////////////////////////////////////////////////////

  public byte[] encode()
    throws Exception
  {
    // format:
    //   "startReport"       utf
    //   version             4 bytes
    //   platform version    utf
    //   totalMem            4 bytes
    //   ruLimit             4 bytes
    //   ruTotal             4 bytes
    //   ruDefault           4 bytes
    //   num ru categories   4 bytes
    //     key name          utf
    //     total units       4 bytes
    //   num samples         4 bytes
    //     cpu               1 byte
    //     mem               4 bytes
    //   num props           4 bytes
    //     key name          utf
    //     val name          utf
    //   "endReport"         utf

    ByteBuffer buf = new ByteBuffer(1024);
    int len = cpu.length;
    buf.writeUTF("startReport");
    // Version 1 is the only one decode accepts.
    buf.writeInt(1); // version
    // Written empty; decode reads it and discards it.
    buf.writeUTF("");  // platform version
    buf.writeInt(totalMem);
    buf.writeInt(ruLimit);
    buf.writeInt(ruTotal);
    buf.writeInt(ruDefault);
    String[] cats = ruCategories();
    // Same count as cats, since both come from the same map.
    buf.writeInt(ru.size());
    for (int i=0; i<cats.length; ++i)
    {
      buf.writeUTF(cats[i]);
      buf.writeInt(ru(cats[i]));
    }
    buf.writeInt(len);
    for (int i=0; i<len; ++i)
    {
      // One byte per CPU sample; ResourceManager caps its readings at 0 to 100, so they fit.
      buf.writeByte(cpu[i]);
      buf.writeInt(mem[i]);
    }
    String[] p = props();
    buf.writeInt(p.length);
    for (int i=0; i<p.length; ++i)
    {
      buf.writeUTF(p[i]);
      buf.writeUTF(prop(p[i]));
    }
    buf.writeUTF("endReport");
    return buf.toByteArray();
  }

  public static ResourceReport decode(byte[] data)
    throws Exception
  {
    ByteBuffer buf = new ByteBuffer(data);
    ResourceReport r = new ResourceReport();
    // Fields are read in exactly the order encode writes them, and a wrong start or end marker or
    // any version other than 1 fails with IOException.
    if (!buf.readUTF().equals("startReport")) throw new IOException();
    if (buf.readInt() != 1) throw new IOException();
    buf.readUTF(); // platform version
    r.totalMem  = buf.readInt();
    r.ruLimit   = buf.readInt();
    r.ruTotal   = buf.readInt();
    r.ruDefault = buf.readInt();
    int nc = buf.readInt();
    for (int i=0; i<nc; ++i)
    {
      String name = buf.readUTF();
      int usage = buf.readInt();
      r.ru.put(name, new Category(name, usage));
    }
    int len = buf.readInt();
    r.cpu = new int[len];
    r.mem = new int[len];
    for (int i=0; i<len; ++i)
    {
      r.cpu[i] = buf.readByte();
      r.mem[i] = buf.readInt();
    }
    int np = buf.readInt();
    for (int i=0; i<np; ++i)
    {
      String key = buf.readUTF();
      String val = buf.readUTF();
      r.props.put(key, val);
    }
    if (!buf.readUTF().equals("endReport")) throw new IOException();
    return r;
  }

 /////////////////////////////////////////////////////////////////
 // Fields
 /////////////////////////////////////////////////////////////////

  static final int UNITS_PER_KRU = 1000;

  // price list
  static final int ru_self = 1;
  /**
   * Extra charge for each BComponent, on top of ru_self.
   */
  static final int ru_component = 20;
  /**
   * Charged for each property that is not descended into.
   */
  static final int ru_property = 1;

  /**
   * Formats units already divided by UNITS_PER_KRU, with grouping and three decimals.
   */
  static DecimalFormat ruFormat = new DecimalFormat("#,##0.000 kRU");

  /**
   * Set by ResourceManager.report and by decode; cpu holds percent and mem holds KB of used heap.
   */
  int[] cpu;
  int[] mem;
  private int totalMem;
  private int ruLimit;
  private int ruTotal;
  private int ruDefault;
  private HashMap<String, Category> ru = new HashMap<String, Category>();
  private HashMap<String, String> props = new HashMap<String, String>();
  private int numComps;
  /**
   * ResourceManager treats null as no platform fault and then falls back to its resource-limit
   * check.
   */
  private String platStationFault;

  static class Category
  {
    Category(String key) { this.key = key; }
    Category(String key, int usage) { this.key = key; this.usage = usage; }
    String key;
    int usage;
  }
}
