/*
 * Runs a station save as a simple job: run passes the job itself to Station.saveSync, and the job
 * shows the standard save icon.
 */
package com.tridium.sys.station;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationSaveJob extends BSimpleJob {
  public static final Type TYPE = Sys.loadType(BStationSaveJob.class);

  @Override
  public Type getType() {
    return TYPE;
  }

  @Override
  public void run(Context context) throws Exception {
    Station.saveSync(this);
  }

  @Override
  public BIcon getIcon() {
    return icon;
  }

  private static final BIcon icon = BIcon.std("save.png");
}
