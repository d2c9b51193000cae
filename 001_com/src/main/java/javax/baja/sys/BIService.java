package javax.baja.sys;

import com.tridium.sys.Nre;
import com.tridium.sys.service.ServiceManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.CompletableFuture;

/**
 * An interface for components that can be started server-side as a service.
 */
public interface BIService
  extends BInterface
{
////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  /**
   * Return an array of service types that this
   * service is associated with.  Services may be
   * associated with more than one service.
   */
  public abstract Type[] getServiceTypes();

  /**
   * Callback indicating this service is starting.
   */
  public abstract void serviceStarted()
    throws Exception;

  /**
   * Callback indicating this service is stopping.
   */
  public abstract void serviceStopped()
    throws Exception;

////////////////////////////////////////////////////////////////
// Asynchronous Service Support
////////////////////////////////////////////////////////////////

  /**
   * Whether this service triggers completion of its
   * start lifecycle via {@link #whenServiceStarted()}.
   *
   * @return false to indicate that after {@link #serviceStarted()} is
   * completed, the runstate for this service should transition directly
   * from starting to running.  Otherwise true.
   */
  public default boolean completesStarted() { return false; }

  /**
   * Overridable behavior to return a {@link CompletableFuture}
   * representing start of this service.
   *
   * @return a completed future when not waiting to complete the
   * service start lifecycle, and {@link #completesStarted()} returns
   * false.  Otherwise return a future that will complete when the
   * service start lifecycle is to complete.
   */
  public default CompletableFuture<Void> whenServiceStarted()
  {
    // The service manager is fetched inside a privileged block so the lookup runs with this
    // library's permissions rather than those of the calling service code. The default behavior is
    // left to the manager, which per the contract returns an already completed future unless
    // completesStarted() is true.
    final ServiceManager sm = AccessController.doPrivileged((PrivilegedAction<ServiceManager>)() -> Nre.getServiceManager());
    return sm.defaultWhenServiceStarted(this);
  }

  /**
   * Whether this service triggers completion of its
   * stop lifecycle via {@link #whenServiceStopped()}.
   *
   * @return false to indicate that after {@link #serviceStopped()} is
   * completed, the runstate for this service should transition directly
   * from stopping to stopped.  Otherwise true.
   */
  public default boolean completesStopped() { return false; }

  /**
   * Overridable behavior to return a {@link CompletableFuture}
   * representing stop of this service.
   *
   * @return a completed future when not waiting to complete the
   * service stop lifecycle, and {@link #completesStopped()} returns
   * false.  Otherwise return a future that will complete when the
   * service stop lifecycle is to complete.
   */
  public default CompletableFuture<Void> whenServiceStopped()
  {
    // Same privileged lookup as for start; the manager decides the default stop future, which is
    // already completed unless completesStopped() is true.
    final ServiceManager sm = AccessController.doPrivileged((PrivilegedAction<ServiceManager>)() -> Nre.getServiceManager());
    return sm.defaultWhenServiceStopped(this);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIService.class);
}
