/*
 * A struct that holds a street address as five string properties: two address lines, city, state
 * and zip. Each getter and setter pair reads or writes its matching property slot, passing a null
 * context on writes.
 */
package javax.baja.util;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A generic implementation of a street address
 */
public class BStreetAddress
  extends BStruct
{
  public String getAddress1() { return getString(address1); }
  public void setAddress1(String s) { setString(address1, s, null); }

  public String getAddress2() { return getString(address2); }
  public void setAddress2(String s) { setString(address2, s, null); }

  public String getCity() { return getString(city); }
  public void setCity(String s) { setString(city, s, null); }

  public String getState() { return getString(state); }
  public void setState(String s) { setString(state, s, null); }

  public String getZip() { return getString(zip); }
  public void setZip(String s) { setString(zip, s, null); }

  public Type getType() { return TYPE; }

  /**
   * Each property starts as an empty string with flags 0 and null facets, so a field that was
   * never set reads as an empty string.
   */
  public static final Property address1    = newProperty(0, "", null);
  public static final Property address2    = newProperty(0, "", null);
  public static final Property city    = newProperty(0, "", null);
  public static final Property state   = newProperty(0, "", null);
  public static final Property zip   = newProperty(0, "", null);
  public static final Type TYPE = Sys.loadType(BStreetAddress.class);
}
