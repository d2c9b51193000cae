/*
 * Wraps the feature XML element of a VendorLicense, reading and writing its attributes, with
 * expiration kept as a formatted date attribute. make() returns the Brand subclass for the name
 * "brand" in any case, which adds getters for fixed brand attributes. load() swaps in a copy of a
 * given feature element and save() hands back a copy, so callers never hold the live element.
 * Names are ranked by compareTo, with about and brand special-cased.
 */
package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.PrintWriter;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

/**
 * A feature of a vendor license, backed by a feature xml element.
 */
public class Feature implements Comparable<Feature>
{
  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  static Feature make(VendorLicense parent, String name)
  {
    // Any casing of brand yields a Brand, whose constructor passes the lowercase name, so the
    // stored name is normalised.
    if (name.equalsIgnoreCase("brand")) return new Brand(parent);
    return new Feature(parent, name);
  }

  private Feature(VendorLicense parent, String name)
  {
    if (parent == null) throw new NullPointerException();
    this.parent = parent;
    this.name   = name;
    // The key is the lowercased name, so lookups by key ignore case while name keeps the original
    // spelling.
    this.key    = toKey(name);

    this.xml = new XElem("feature");
    xml.setAttr("name", name);
  }

  static String toKey(String name)
  {
    return TextUtil.toLowerCase(name); // case insensitive
  }

  //////////////////////////////////////////////////////////////////////////
  // Identity
  //////////////////////////////////////////////////////////////////////////

  public VendorLicense getParent() { return parent; }

  public String getKey() { return key; }

  public String getName() { return name; }

  public boolean isExpired()
  {
    // A feature counts as expired on its own date or whenever its parent license has expired.
    return Clock.millis() > getExpiration() || parent.isExpired();
  }
  public long getExpiration()
  {
    String s = xml.get("expiration", null);
    // No expiration attribute means Long.MAX_VALUE, so such a feature never expires on its own
    // date.
    return s == null ? Long.MAX_VALUE : LicenseUtil.parseDate(s);
  }
  public void setExpiration(long t)
  {
    modify();
    xml.setAttr("expiration", LicenseUtil.formatDate(t));
  }

  //////////////////////////////////////////////////////////////////////////
  // Comparable
  //////////////////////////////////////////////////////////////////////////

  public int compareTo(Feature that)
  {
    String   s1 = that.name;
    // When this feature is about it ranks first; brand ranks first except against about; otherwise
    // names compare case-sensitively.
    if(this.name.equals("about")) return -1;
    if(this.name.equals("brand")) return s1.equals("about") ? 1 : -1;    //  about and brand "beat" other features
    return this.name.compareTo(s1); // case sensitive
  }

  //////////////////////////////////////////////////////////////////////////
  // Access
  //////////////////////////////////////////////////////////////////////////

  public String toString()
  {
    return parent.getVendor()+":"+getName();
  }

  public String get(String name)
  {
    return xml.get(name, null);
  }

  public String get(String name, String def)
  {
    return xml.get(name, def);
  }

  public boolean getb(String name, boolean def)
  {
    return xml.getb(name, def);
  }

  public int geti(String name, int def)
  {
    return xml.geti(name, def);
  }

  public String[] list()
  {
    Array names = new Array(String.class, xml.attrSize());
    for (int i = 0; i < xml.attrSize(); i++)
    {
      String n = xml.attrName(i);
      // name and expiration are left out, since they have their own accessors, leaving only the
      // feature's custom attributes.
      if (n.equals("name")) continue;
      if (n.equals("expiration")) continue;
      names.add(n);
    }
    return (String[])names.trim();
  }

  //////////////////////////////////////////////////////////////////////////
  // Manipulation
  //////////////////////////////////////////////////////////////////////////

  public void set(String name, String val)
  {
    xml.setAttr(name, val);
  }

  public final void set(String name, boolean val)
  {
    set(name, String.valueOf(val));
  }

  public final void set(String name, int val)
  {
    set(name, String.valueOf(val));
  }

  public final void remove(String name)
  {
    xml.removeAttr(name);
  }

////////////////////////////////////////////////////////////////
//Persistence
////////////////////////////////////////////////////////////////

  void load(XElem filerep)
      throws Exception
  {
    if (!filerep.qname().equals("feature"))
    {
      throw new XException("Root element must be <feature> element", filerep);
    }

    // Copies the element, so later edits here do not change the caller's document.
    this.xml = filerep.copy();
  }

  XElem save()
  {
    return xml.copy();
  }

  //////////////////////////////////////////////////////////////////////////
  // Dump
  //////////////////////////////////////////////////////////////////////////

  public void dump(PrintWriter out)
  {
    out.println("    " + name);
    out.println("      expiration:         " + LicenseUtil.formatDate(getExpiration()));
    String[] names = list();

    for (int i = 0; i < names.length; ++i)
    {
      out.println("      " + TextUtil.pad(names[i] + ": ",20) + get(names[i]));
    }
    out.flush();
  }

  //////////////////////////////////////////////////////////////////////////
  // Brand
  //////////////////////////////////////////////////////////////////////////

  public static class Brand extends Feature
  {
    Brand(VendorLicense parent)
    {
      super(parent, "brand");
    }

    public String getBrandId()   { return get("brandId"); }
    public String getStationIn() { return get("accept.station.in"); }
    public String getStationOut() { return get("accept.station.out"); }
    public String getWbIn() { return get("accept.wb.in"); }
    public String getWbOut() { return get("accept.wb.out"); }
  }

  //////////////////////////////////////////////////////////////////////////
  // Modify
  //////////////////////////////////////////////////////////////////////////

  public void modify()
  {
    // Marks the owning license as modified; setExpiration calls this before writing.
    getParent().modify();
  }

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  private final VendorLicense parent;
  private final String name;
  private final String key;
  private XElem xml;

}
