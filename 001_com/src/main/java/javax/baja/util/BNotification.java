package javax.baja.util;

import com.tridium.util.ContextThread;

import javax.baja.job.BJobService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNotification is a component that fires a notification to the currently running BJobService.
 */
public class BNotification
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotification.class);


///////////////////////////////////////////////////////////////
// Action
///////////////////////////////////////////////////////////////

  public final void raise(boolean local)
  {
    if (!local)
    {
      try
      {
        // tag the notification with the uuid of the remote VM from the calling context
        BString vmUuid = (BString)((ContextThread)Thread.currentThread()).getContext().getFacets().get("foxRemoteVmUuid");
        // Adds the slot on first raise and overwrites it afterward, so the component holds only
        // the latest caller's VM id.
        if (get("vmUuid")==null) add("vmUuid", vmUuid);
        else set("vmUuid", vmUuid);
      }
      catch (Exception e)
      {
        // A remote raise needs the calling thread to be a ContextThread whose context facets carry
        // the VM id; any cast or lookup failure ends here.
        throw new BajaRuntimeException("raise() failed. Cannot find vmUuid",e);
     }
    }

    ((BJobService)BJobService.getService()).fireNotification(this);
  }
}
