/*
 * Keeps a registry of the station's services, keyed by the string of each type a service declares,
 * and drives their start, stop and listener notification. register and unregister keep the
 * per-type arrays and the component set current; once startAllServices has set the running flag,
 * they also start or stop each service as it arrives or leaves. startAllServices starts the data
 * recovery service first, then service containers that fail their restricted-parent check, then
 * everything else; stopAllServices stops the data recovery service last. The active data recovery
 * service's recorder is bound to its component space so getDataRecoveryComponentRecorder can
 * return it. The inner Page writes the registry to a spy page.
 */
package com.tridium.sys.service;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySourceService;
import javax.baja.job.BIJobService;
import javax.baja.job.BJob;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BServiceContainer;

/**
 * ServiceManager manages the BIService's.
 */
public class ServiceManager
{
  /**
   * Returns each registered component once, even if it is registered under several types, in the
   * Hashtable's iteration order rather than registration order.
   */
  public synchronized BComponent[] getAllServices()
  {
    return byComp.values().toArray(new BComponent[byComp.size()]);
  }
  public synchronized <S extends BComponent & BIService> S getService(String typeSpec)
    throws ServiceNotFoundException
  {
    // Per-type arrays keep registration order, so a[0] is the earliest still-registered service
    // for the spec; the cast to S is unchecked.
    BComponent[] a = (BComponent[])byKey.get(typeSpec);
    if (a == null) throw new ServiceNotFoundException(typeSpec);
    return (S)a[0];
  }
  public synchronized Optional<BIService> findService(String typeSpec)
  {
    BComponent[] a = (BComponent[])byKey.get(typeSpec);
    if (a == null) return Optional.empty();
    // Same lookup as getService, but a missing type spec yields Optional.empty() instead of an
    // exception.
    return Optional.of((BIService)a[0]);
  }
  public synchronized BComponent[] getServices(String typeSpec) throws ServiceNotFoundException
  {
    BComponent[] a = (BComponent[])byKey.get(typeSpec);
    if (a == null) throw new ServiceNotFoundException(typeSpec);
    // Returns a copy, so a caller cannot change the array held in byKey.
    BComponent[] b = new BComponent[a.length];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

//////////////////////////////////////////////////////////////////////////
// Management
//////////////////////////////////////////////////////////////////////////

  public synchronized void clearAllServices()
  {
    // Clears the running flag as well, so later registrations are not started until
    // startAllServices runs again.
    byKey.clear();
    byComp.clear();
    startedByComp.clear();
    stoppedByComp.clear();
    servicesRunning = false;
  }

  /**
   * Register a newly added BIService.
   */
  public synchronized <S extends BComponent & BIService> void register(S svc)
  {
    // Make sure we only register services which are in the station
    if (svc.getComponentSpace() != Station.space) return;

    // A service is registered under every type it returns here; null registers nothing and skips
    // the data recovery and start steps below.
    Type[] t = svc.getServiceTypes();
    if (t == null) return;

    for(int i=0; i<t.length; ++i)
    {
      Type type = t[i];
      String typeSpec = type.toString();

      // A service claiming a type it does not implement is logged and left out for that type only;
      // its other types still register.
      if (!type.getTypeClass().isInstance(svc))
      {
        log.severe("Component " + svc.getType() + " not instanceof " + typeSpec);
        continue;
      }

      if (log.isLoggable(Level.FINE))
        log.fine("Register: " + svc + " {" + typeSpec + "}");

      BComponent[] a, b;
      // Arrays in byKey are replaced, never changed in place: [A] becomes a new [A, B], so A stays
      // the one getService returns.
      a = (BComponent[])byKey.get(typeSpec);
      if (a == null)
      {
        b = new BComponent[] { svc };
      }
      else
      {
        b = new BComponent[a.length+1];
        System.arraycopy(a, 0, b, 0, a.length);
        b[a.length] = svc;
      }
      byKey.put(typeSpec, b);
      byComp.put(svc, svc);
      // These puts run once per declared type, so a service with two types keeps the futures
      // created on the last pass.
      startedByComp.put(svc, new CompletableFuture<>());
      stoppedByComp.put(svc, new CompletableFuture<>());
    }

    // Runs only after initDataRecoverySourceServices has set its flag; sources registered before
    // that are initialized by that method's own loop.
    if (dataRecoverySourcesInitialized && svc instanceof BIDataRecoverySourceService)
    {
      try
      {
        // If no data recovery service is registered, the ServiceNotFoundException is ignored
        // below; a disabled one is passed over.
        BIDataRecoveryService drs = (BIDataRecoveryService)getService("baja:IDataRecoveryService");
        if (drs != null && drs.isEnabled())
        {
          ((BIDataRecoverySourceService)svc).initDataRecoverySource(drs);
        }
      }
      catch(ServiceNotFoundException snfe) {/*ignore*/}
      catch(Throwable e)
        {log.log(Level.SEVERE, "Error during initialization of data recovery source for service " + svc, e);}
    }

    // Services registered after startAllServices are started immediately, except while a service
    // container is being started during migration before the station has finished starting.
    if (servicesRunning && (!migratingServiceContainer || Station.stationStarted))
    {
      startService(svc);
    }
  }

  /**
   * Unregister a removing BIService.
   */
  public synchronized <S extends BComponent & BIService> void unregister(S svc)
  {
    // Make sure we only remove services which are in the station
    if (svc.getComponentSpace() != Station.space) return;

    // The service is stopped before its entries are removed, so listeners get the removal event
    // while it is still registered.
    if (servicesRunning && (!migratingServiceContainer || Station.stationStarted))
    {
      stopService(svc);
    }

    Type[] t = svc.getServiceTypes();
    if (t == null) return;

    for(int i=0; i<t.length; ++i)
    {
      String typeSpec = t[i].toString();
      if (log.isLoggable(Level.FINE))
        log.fine("Unregister: " + svc + " {" + typeSpec + "}");

      BComponent[] a;
      // These removals repeat on every type pass but have no further effect after the first.
      byComp.remove(svc);
      startedByComp.remove(svc);
      stoppedByComp.remove(svc);
      a = (BComponent[])byKey.get(typeSpec);
      // A type with no entry ends the loop, so any later types of this service are not examined.
      if (a == null) break;

      int len = a.length;

      // Removing the only entry drops the key entirely, so getService for that spec throws
      // afterwards.
      if (len == 1 && svc == a[0])
      {
        byKey.remove(typeSpec);
        continue;
      }

      for(int j=0; j<len; ++j)
      {
        if (svc == a[j])
        {
          // Example: removing B at j=1 from [A, B, C] copies A, then C into index 1, giving [A,
          // C]; if svc is absent, the array is left unchanged.
          BComponent[] b2 = new BComponent[len-1];
          System.arraycopy(a, 0, b2, 0, j);
          System.arraycopy(a, j+1, b2, j, len-j-1);
          byKey.put(typeSpec, b2);
          break;
        }
      }
    }
  }

  /**
   * Start all registered services.
   */
  public synchronized <S extends BComponent & BIService> void startAllServices()
  {
    // Set first so that the starts below fire SERVICE_ADDED events and the enabled recovery
    // service gets its recorder bound in startService.
    servicesRunning = true;

    // Only the first call after a stop runs this; startDataRecoveryService sets
    // dataRecoveryRunning itself.
    if(! dataRecoveryRunning)
    {
      startDataRecoveryService();
    }

    List<BComponent> dontStartListeners = new ArrayList<>();
    // The recovery service was already started above, so it is excluded from the general loop to
    // avoid a second start.
    if (dataRecoveryService != null) dontStartListeners.add((BComponent) dataRecoveryService);

    BComponent[] a;
    
    /* 
     * start service containers that fail the restricted parent check first
     */
    try
    {
      // While migratingServiceContainer is set, services registered during a container's start are
      // not started by register; the getAllServices snapshot taken later picks them up.
      a = getServices("baja:ServiceContainer");
      for (BComponent c : a)
      {
        try
        {
          ((BServiceContainer)c).checkParentForRestrictedComponent(c.getParent().asComponent(), null);
        }
        catch(Throwable t)
        {
          try
          {
            dontStartListeners.add(c);
            migratingServiceContainer = true;
            // startService skips the restricted-parent check for service containers, so the
            // container is started even though the check failed.
            startService((S)c);
          }
          catch(Throwable t2){}
          finally
          {
            // Cleared even if the start throws, so later registrations start normally.
            migratingServiceContainer = false;
          }
        }
      }
    }
    catch(ServiceNotFoundException e) {} // none found
      
    // The snapshot is taken after the containers above have started, so it includes services they
    // registered meanwhile.
    a = getAllServices();
    for (int i=0; i<a.length; ++i)
    {
      if (!dontStartListeners.contains(a[i]))
      { 
        startService((S)a[i]);
      }
    }
  }

  /**
   * Stop all registed services.
   */
  public <S extends BComponent & BIService> void stopAllServices()
  {
    BComponent[] a;

    // Only the flag and snapshot are taken under the lock; with servicesRunning already false,
    // stopService fires no SERVICE_REMOVED events here.
    synchronized (this)
    {
      servicesRunning = false;
      a = getAllServices();
    }
    for (int i=0; i<a.length; ++i)
    {
      if (a[i] == dataRecoveryService) continue;  // stop the drs service last.
      stopService((S)a[i]);
    }
    stopDataRecoveryService();
  }

  /**
   * Start the data recovery service.
   * Called by startAllServices() during normal station startup.
   */
  public synchronized <S extends BComponent & BIService> BIDataRecoveryService startDataRecoveryService()
  {
    // Set before the lookup, so even when no recovery service exists startAllServices does not try
    // again until stopDataRecoveryService clears it.
    dataRecoveryRunning = true;

    try
    {
      BComponent comp = getService("baja:IDataRecoveryService");
      BIDataRecoveryService recoverySvc = (BIDataRecoveryService)comp;
      // A disabled recovery service is not started here; startAllServices then starts it in its
      // general loop as an ordinary service with no recorder.
      if(! recoverySvc.isEnabled()) {
        dataRecoveryService = null;
        return dataRecoveryService;
      }        
      // When servicesRunning is set, startService already binds this service as active via
      // initDataRecoveryComponentRecorder; the next line sets the same value.
      startService((S)comp);
      dataRecoveryService = (BIDataRecoveryService)comp;
      return dataRecoveryService;
    }
    catch(ServiceNotFoundException e)
    {
      return null;
    }    
  }

  /**
   * Stop the data recovery service.
   */
  public synchronized <S extends BComponent & BIService> void stopDataRecoveryService()
  {
    dataRecoveryRunning = false;

    if(dataRecoveryService == null) return;
    // If serviceStopped throws, stopService leaves the recovery fields set, so they are cleared
    // here as well.
    stopService((S)dataRecoveryService);
    dataRecoveryService = null;
    dataRecoverySpace = null;
    dataRecoveryRecorder = null;
  }

  /**
   * Call serviceStarted() on the given service.  Track whether the service completesStarted();
   * if not then complete the service.whenServiceStarted() CompletableFuture once the service
   * has completed starting.
   */
  public <S extends BComponent & BIService> void startService(S svc)
  {
    // Restricted components other than service containers must pass their parent check; a failure
    // removes the service from its parent and it is never started.
    if(!svc.getType().is(BServiceContainer.TYPE) 
       && svc.getType().is(BIRestrictedComponent.TYPE))
    {
      try
      {  
        BIRestrictedComponent rt = (BIRestrictedComponent)svc;
        rt.checkParentForRestrictedComponent(svc.getParent().asComponent(), (Context)null);
      }
      catch(Throwable t)
      {
        log.log(Level.SEVERE, "Unable to start duplicate restricted service: " 
                                + svc.toDisplayPathString(null)
                                + ". This service will be removed.", t );

        // Marks the service during removal, so a stopService call for it made while it is being
        // removed returns at once.
        illegalService = svc;
        try
        {
          svc.getParent().asComponent().remove(svc);
        }  
        finally
        {
          illegalService = null;
        }
        return;
      }
    }
    
    // Kept as the text in the failure log if toString itself throws.
    String displayStr = "???";
    try
    {
      displayStr = svc.toString();
      if (log.isLoggable(Level.FINE))
        log.fine("Start Service: " + displayStr);
      svc.fw(15, null, null, null, null);
      svc.serviceStarted();

      // Only the first enabled recovery service started while running becomes active; later ones
      // find dataRecoveryService already set.
      if(servicesRunning && svc instanceof BIDataRecoveryService
          && dataRecoveryService == null
          && ((BIDataRecoveryService)svc).isEnabled()) {
        initDataRecoveryComponentRecorder((BIDataRecoveryService)svc);
      }

      // Services that report completesStarted() complete their own future; for the rest it is
      // completed here, exceptionally on failure.
      if(! svc.completesStarted())
        svc.whenServiceStarted().complete(null);
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Service start failed: " + displayStr, e);
      if(! svc.completesStarted())
        svc.whenServiceStarted().completeExceptionally(e);
    }
    finally
    {
      try
      {
        // The added event fires after a failed start too, but not while services are not running.
        if(servicesRunning)
          fireServiceEvent(new BServiceEvent(BServiceEvent.SERVICE_ADDED, svc));
      }
      catch(Throwable t)
      {
        log.log(Level.SEVERE, "Could not notify ServiceListeners of serviceAdded event for service " + svc, t);
      }
    }
  }

  /**
   * Call serviceStopped() on the given service.  Track whether the service completesStopped();
   * if not then complete the service.whenServiceStopped() CompletableFuture once the service
   * has completed stopping.
   */
  public <S extends BComponent & BIService> void stopService(S svc)
  {
    // Set only by startService while it removes a service that failed its restricted-parent check.
    if(svc == illegalService)
      return;
    
    String displayStr = "???";
    try
    {
      displayStr = svc.toString();
      if (log.isLoggable(Level.FINE))
        log.fine("Stop Service: " + displayStr);
      svc.fw(16, null, null, null, null);
      svc.serviceStopped();

      // Once the active recovery service stops, getDataRecoveryComponentRecorder returns null for
      // every space.
      if(svc == dataRecoveryService){
        dataRecoveryService = null;
        dataRecoverySpace = null;
        dataRecoveryRecorder = null;
      }

      if(! svc.completesStopped())
        svc.whenServiceStopped().complete(null);
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Service stop failed: " + displayStr, e);
      if(! svc.completesStopped())
        svc.whenServiceStopped().completeExceptionally(e);
    }
    finally
    {
      try
      {
        if(servicesRunning)
          fireServiceEvent(new BServiceEvent(BServiceEvent.SERVICE_REMOVED, svc));
      }
      catch(Throwable t)
      {
        log.log(Level.SEVERE, "Could not notify ServiceListeners of serviceRemoved event for service " + svc, t);
      }
    }
  }



  public void initDataRecoverySourceServices(BIDataRecoveryService drs)
  {
    // Set first so that source services registered from now on are initialized by register.
    dataRecoverySourcesInitialized = true;

    try
    {
      BComponent[] children = getAllServices();
      // A null array gives a length of zero and no iterations.
      for(int i=0, len = children != null ? children.length : 0; i < len; i++)
      {
        try
        {
          if(children[i] instanceof BIDataRecoverySourceService)
            ((BIDataRecoverySourceService)children[i]).initDataRecoverySource(drs);
        }
        catch(Throwable t)
        {
          log.log(Level.SEVERE, "Error during initialization of data recovery source for service " + children[i], t);
        }
      }
    }
    catch(ServiceNotFoundException snfe) {/*ignore*/}
  }

  /**
   * Perform job housekeeping on the service.
   * We keep up to jobMaxCountPerType jobs of any job type on the
   * job service.
   */
  public static void houseKeeping(BIJobService js)
  {
    // The job service must also be a BComponent, since old jobs are removed as its children.
    BComponent comp = (BComponent)js;
    BJob[] jobs = js.getJobs();

    // group all jobs by their type string
    HashMap<String, Array<BJob>> ht = new HashMap<>();
    int i;
    for (i=0; i<jobs.length; ++i)
    {
      BJob job = jobs[i];
      // Jobs are grouped by their type's string, so the limit applies per job type.
      String o = job.getType().toString();
      Array<BJob> list = ht.get(o);
      if (list == null)
        { list = new Array(BJob.class); ht.put(o, list); }
      list.add(job);
    }

    // For each type go through the jobs and remove the oldest completed one according to
    // end time until the max history size is met
    Collection<Array<BJob>> lists = ht.values();
    for (Array<BJob> l: lists) cleanupJobs(comp, l);
  }

  static void cleanupJobs(BComponent svc, Array<BJob> list)
  {
    // Each pass removes the eligible job that ended earliest: complete, with an end time, and
    // ended at least jobMinAgeToKeep ago. Example: with a limit of 3 and 5 old completed jobs, two
    // passes remove the two oldest.
    while (list.size() > jobMaxCountPerType)
    {
      BJob found = null;

      for (int j=0; j<list.size(); ++j)
      {
        BJob job = list.get(j);
        BAbsTime end = job.getEndTime();

        if (job.getJobState().isComplete() && !end.isNull() &&
            (Clock.millis() - end.getMillis()) >= jobMinAgeToKeep)
        {
          // isBefore is strict, so on equal end times the job found first is kept as the
          // candidate.
          if (found == null || end.isBefore(found.getEndTime()))
          {
            found = job;
          }
        }
      }

      // With no eligible job left, the list may stay above the limit.
      if (found == null) return;

      svc.remove(found);
      list.remove(found);
    }
  }

  /**
   * Initialize the data recovery component record for this  data recovery service.
   */
  private void initDataRecoveryComponentRecorder(BIDataRecoveryService dataRecoverySvc)
  {
    // store a reference to the data recovery svc
    dataRecoveryService = dataRecoverySvc;

    // ensure that the agent (and instance) are initialized.
    BDataRecoveryComponentRecorder recorder = (BDataRecoveryComponentRecorder) ((BObject) dataRecoverySvc).getAgents()
        .filter(AgentFilter.is(BDataRecoveryComponentRecorder.TYPE)).getDefault().getInstance();
    // The field was just set to dataRecoverySvc, so the call below binds both its space and this
    // recorder.
    recorder.setDataRecoveryService(dataRecoverySvc);
    addDataRecoveryComponentRecorder(dataRecoverySvc, recorder);
  }

  /**
   * Add a DataRecoveryComponentRecorder instance if the dataRecoveryService is the active  data recovery service.
   */
  public void addDataRecoveryComponentRecorder(BIDataRecoveryService dataRecoverySvc, BDataRecoveryComponentRecorder recorder)
  {
    // A recorder offered for any other recovery service is ignored.
    if(dataRecoverySvc == this.dataRecoveryService)
    {
      this.dataRecoverySpace = ((BComponent)dataRecoverySvc).getComponentSpace();
      dataRecoveryRecorder = recorder;
    }
  }

  /**
   * Get the DataRecoveryComponentRecorder instance if the space matches the active data recovery space.
   */
  public BDataRecoveryComponentRecorder getDataRecoveryComponentRecorder(BComponentSpace space)
  {
    // The space is compared by identity; when no recovery service is active, both fields are null
    // and the result is null.
    if(space == dataRecoverySpace) return dataRecoveryRecorder;
    return null;
  }

  /**
   * Return the active BIDataRecoveryService, if in use. Returns null if not.
   */
  public BIDataRecoveryService getActiveDataRecoveryService()
  {
    return dataRecoveryService;
  }

  /**
   * Get the serviceListeners.
   */
  public ServiceListener[] getServiceListeners()
  {
    ServiceListener[] copy = null;
    synchronized(listeners)
    {
      // The copy is made under the lock, so events are delivered without holding it and listeners
      // may add or remove listeners during a callback.
      copy = listeners.toArray(new ServiceListener[listeners.size()]);
    }
    return copy;
  }

  /**
   * Add ServiceListener.
   */
  public void addServiceListener( ServiceListener newListener )
  {
    synchronized(listeners)
    {
      // Duplicates are checked by identity, so adding the same listener twice keeps one entry.
      for(int i=0; i<listeners.size(); i++)
      {
        ServiceListener listener = listeners.get(i);
        if(listener == newListener) 
          return;
      }
      listeners.add(newListener);
    }
  }

  /**
   * Remove ServiceListener.
   */
  public void removeServiceListener( ServiceListener rmListener )
  {
    synchronized(listeners)
    {
      for(int i=0; i<listeners.size(); i++)
      {
        ServiceListener listener = listeners.get(i);
        if(listener == rmListener) 
        {
          // Removes only the first identical entry; a listener that is not present is ignored.
          listeners.remove(i);
          return;
        }
      }
    }
  }

  /**
   * Fire ServiceEvent.
   */
  public void fireServiceEvent( BServiceEvent event )
  {
    log.fine("Firing service event " + event);

    ServiceListener[] handlers = getServiceListeners();
    for( int i = 0; i < handlers.length; i++ )
    {
      try
      {
        ((ServiceListener)handlers[i]).serviceEvent(event);
      }
      catch(Throwable t)
      {
        // A failing listener is logged and the rest are still notified.
        log.log(Level.SEVERE, "Error notifying ServiceListener '" + handlers[i] + "' of service event " + event, t);
      }
    }
  }

  /**
   * Return the whenServiceStarted future or throw ServiceNotFoundException.
   */
  public CompletableFuture<Void> defaultWhenServiceStarted(BIService service)
  {
    // The future exists only between register and unregister; outside that window this throws.
    if(service instanceof BComponent && startedByComp.containsKey(service))
    {
      return startedByComp.get(service);
    }
    else
    {
      throw new ServiceNotFoundException();
    }
  }

  /**
   * Return the whenServiceStopped future or throw ServiceNotFoundException.
   */
  public CompletableFuture<Void> defaultWhenServiceStopped(BIService service)
  {
    if(service instanceof BComponent && stoppedByComp.containsKey(service))
    {
      return stoppedByComp.get(service);
    }
    else
    {
      throw new ServiceNotFoundException();
    }
  }

  public void postInit()
  {
    // Adds the Page to the system spy pages under the name "serviceManager".
    Nre.spySysManagers.add("serviceManager", new Page());
  }

  /**
   * ServiceManager page.
   */
  public class Page extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      if (byComp.size() == 0)
      {
        out.write("No services registered");
        return;
      }

      out.startTable(true);
      out.trTitle("Registered Services", 2);
      Enumeration e = byKey.keys();
      while (e.hasMoreElements())
      {
        String s = (String)e.nextElement();
        BComponent[] a = (BComponent[])byKey.get(s);
        // The first service for each type spec shares a row with the spec; any others follow in
        // rows with a blank first cell.
        out.w("<tr>").th(s).td(a[0].toPathString()).w("</tr>\n");
        for (int i=1; i<a.length; ++i)
          out.w("<tr>").td("&nbsp;").td(a[i].toPathString()).w("</tr>\n");
      }
      out.endTable();
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static int jobMaxCountPerType = 3;
  /**
   * Ten minutes in milliseconds (600000); completed jobs that ended more recently than this are
   * never removed by cleanupJobs.
   */
  public static long jobMinAgeToKeep = 10L * 60L * 1000L;
  static final Logger log = Logger.getLogger("sys.service");
  /**
   * Type spec to the services registered under it, in registration order.
   */
  private final Hashtable<String, BComponent[]> byKey = new Hashtable<>();
  /**
   * Used as a set of registered components; key and value are the same object.
   */
  private final Hashtable<BComponent, BComponent> byComp = new Hashtable<>();
  /**
   * True from startAllServices until stopAllServices or clearAllServices; it governs automatic
   * start and stop on register and unregister, and event firing.
   */
  private boolean servicesRunning;
  private BComponentSpace dataRecoverySpace = null;
  private BIDataRecoveryService dataRecoveryService = null;
  private BDataRecoveryComponentRecorder dataRecoveryRecorder = null;
  private boolean dataRecoveryRunning;
  private boolean dataRecoverySourcesInitialized = false;
  /**
   * True only while startAllServices starts a service container that failed its parent check.
   */
  private volatile boolean migratingServiceContainer = false;
  private volatile BComponent illegalService = null;
  private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();
  /**
   * Created for each service in register and removed in unregister; read by
   * defaultWhenServiceStarted and defaultWhenServiceStopped.
   */
  private final Map<BComponent, CompletableFuture<Void>> startedByComp = new HashMap<>();
  private final Map<BComponent, CompletableFuture<Void>> stoppedByComp = new HashMap<>();
}
