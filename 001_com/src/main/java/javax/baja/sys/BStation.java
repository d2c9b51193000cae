package javax.baja.sys;

import com.tridium.sys.station.Station;

import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * BStation is the root component of a station's component space.
 * It is decoded from the station's config file at boot and handed
 * out by {@link Sys#getStation()}.
 */
public class BStation
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * The station name; set at boot to the name of the station directory.
   */
  public static final Property stationName = newProperty(Flags.READONLY, "", null);
  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  /**
   * Information about the host system, shown in the system spy page.
   */
  public static final Property sysInfo = newProperty(Flags.READONLY | Flags.TRANSIENT, BFacets.NULL, null);
  /**
   * The value comes back cast to BFacets; a non-BFacets value stored in the slot would throw
   * ClassCastException here.
   */
  public BFacets getSysInfo() { return (BFacets)get(sysInfo); }
  public void setSysInfo(BFacets v) { set(sysInfo, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Save the station to its config file in the background.
   */
  public static final Action save = newAction(Flags.ASYNC, null);
  /**
   * This invokes the save action with no argument and no context. The work is done by doSave.
   */
  public void save() { invoke(save, null, null); }

  /**
   * Handler of the save action.
   */
  public void doSave(Context cx)
    throws Exception
  {
    // The invoking context is passed through to the save.
    Station.saveAsync(cx);
  }

////////////////////////////////////////////////////////////////
// Display
////////////////////////////////////////////////////////////////

  /**
   * The display name the station's "displayNames" map gives its own
   * station name, formatted for the context, or null if it has none.
   */
  public String getStationDisplayName(Context cx)
  {
    // displayNames is looked up by name and is not declared here, so it may be absent or of
    // another type. instanceof is false for null, so both cases return null.
    BValue names = get("displayNames");
    if (!(names instanceof BNameMap)) return null;
    // The map is keyed by this station's name; a map without that entry gives null.
    BFormat format = ((BNameMap)names).get(getStationName());
    // The cast selects the format overload that takes an Object, with null as there is no subject
    // object.
    return (format == null) ? null : format.format((Object)null, cx);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);
}
