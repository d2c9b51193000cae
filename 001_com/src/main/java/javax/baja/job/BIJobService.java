package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIJobService is the contract of a service that runs jobs.
 */
public interface BIJobService
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the jobs held by the service.
   */
  BJob[] getJobs();

  /**
   * Submit a job to the service and return its ord.
   */
  BOrd submit(BJob job, Context context);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIJobService.class);
}
