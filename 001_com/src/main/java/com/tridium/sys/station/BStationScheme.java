/*
 * Defines the "station" ord scheme, whose queries resolve to the component space given as root.
 * Every body parses to one shared StationQuery, so "station:" carries no data of its own, and the
 * single INSTANCE is built under that scheme name.
 */
package com.tridium.sys.station;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Station space scheme.
 */
public class BStationScheme extends BSpaceScheme {

  private BStationScheme(String scheme)
  {
    super(scheme);
  }

  @Override
  public OrdQuery parse(String body)
  {
    // The body is ignored, so any text after the scheme yields the same shared query.
    return QUERY;
  }

  @Override
  public Type getSpaceType()
  {
    return BComponentSpace.TYPE;
  }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace root)
  {
    // Wraps the root space as the target, chained after base.
    return new OrdTarget(base, root);
  }


  public Type getType()
  {
    return TYPE;
  }

// StationQuery
  static class StationQuery implements OrdQuery
  {
    @Override
    public boolean isHost()
    {
      return false;
    }

    @Override
    public boolean isSession()
    {
      return false;
    }

    @Override
    public void normalize(OrdQueryList list, int index)
    {
      // Normalizing shifts this query to the session position in the list.
      list.shiftToSession(index);
    }

    @Override
    public String getScheme()
    {
      return "station";
    }

    @Override
    public String getBody()
    {
      return "";
    }

    @Override
    public String toString()
    {
      return "station:";
    }
  }


  static final StationQuery QUERY = new StationQuery();

  public static final BStationScheme INSTANCE = new BStationScheme("station");

  public static final Type TYPE = Sys.loadType(BStationScheme.class);

}
