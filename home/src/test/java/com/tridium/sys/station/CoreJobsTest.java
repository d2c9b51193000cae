package com.tridium.sys.station;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The core's jobs, each tried in one station started behind the licence
 * check ({@link TestStation}), which the classes below share.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
  // The classes run in this order in one JVM, so they share the station that TestStation starts
  // once.
  FilesJobs.class,
  com.tridium.sys.transfer.TransferJobs.class,
  javax.baja.job.JobJobs.class,
  javax.baja.tag.TagJobs.class,
  javax.baja.timezone.ZoneJobs.class,
  javax.baja.units.UnitJobs.class,
  javax.baja.virtual.VirtualJobs.class,
  javax.baja.sync.SyncJobs.class,
  com.tridium.rpc.RpcJobs.class,
  javax.baja.spy.SpyJobs.class,
  javax.baja.user.UserJobs.class,
  com.tridium.web.WebJobs.class
})
public class CoreJobsTest
{
}
