/*
 * Boots, runs, saves and shuts down a station process from one configuration file, and passes
 * station-level messages to registered listeners. main resolves the station directory and boot
 * file, recovering a leftover ".working" file if one exists. bootStation then locks that file,
 * loads it into a component space, checks the license, restores data-recovery state, starts
 * services and the station, and waits for steady state before starting the manager threads. All
 * state lives in static fields, so saves need a booted station: saveAsync throws until station is
 * set, and a save requested during restore is deferred until restoreComplete is set. saveSync runs
 * one save at a time under saveLock, writing a working file, rotating a backup and renaming the
 * working file into place, and shutdown runs its save-and-stop sequence at most once.
 */
package com.tridium.sys.station;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.nre.bootstrap.Bootstrap;
import com.tridium.nre.security.io.BogPasswordObjectEncoder;
import com.tridium.nre.util.FileLock;
import com.tridium.nre.util.FileLockException;
import com.tridium.sys.Console;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineManager;
import com.tridium.sys.license.NLicenseManager;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.resource.ResourceManager;
import com.tridium.sys.service.ServiceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.category.BCategoryMask;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.job.BJob;
import javax.baja.job.JobCancelException;
import javax.baja.job.JobLog;
import javax.baja.license.Feature;
import javax.baja.license.LicenseException;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.FileUtil;
import javax.baja.registry.ModuleInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;
import javax.baja.util.Version;

public final class Station
{
    /**
     * Shared empty array that Message uses in place of a null payload, so a message's payload is
     * never null.
     */
    static byte[] noPayload = new byte[0];
    
    /**
     * Negative process exit codes used by the fatal paths below. For example, a failed license
     * check exits with -3, and any boot exception caught in main exits with -7.
     */
    @Deprecated public static final int ERROR                    =  -1;
    @Deprecated public static final int ERROR_INVALID_USAGE      =  -2;
    @Deprecated public static final int ERROR_INVALID_LICENSE    =  -3;
    @Deprecated public static final int ERROR_BOG_NOT_FOUND      =  -4;
    @Deprecated public static final int ERROR_CANNOT_LOAD_BOG    =  -5;
    @Deprecated public static final int ERROR_CANNOT_LAUNCH      =  -6;
    @Deprecated public static final int REQUEST_REBOOT           =  -7;

    /**
     * Fault keys held in stationFault and broadcast to remote listeners. Within this class only
     * FAULT_DEMO_ONLY is assigned; the other keys arrive through setStationFault.
     */
    public static final String FAULT_LOW_HEAP                    = "stationFault.lowHeap";
    public static final String FAULT_LOW_MEMORY                  = "stationFault.lowSystemMemory";
    public static final String FAULT_RAM_DISK_SPACE              = "stationFault.ramDiskSpace";
    public static final String FAULT_DISK_SPACE                  = "stationFault.diskSpace";
    public static final String FAULT_FD_USAGE                    = "stationFault.fdUsage";
    public static final String FAULT_FILE_USAGE                  = "stationFault.fileUsage";
    public static final String FAULT_RESOURCE_LIMIT              = "stationFault.resourceLimit";
    public static final String FAULT_DEMO_ONLY                   = "stationFault.demoOnly";
    public static final String FAULT_DATA_RECOVERY_LOW_DISK      = "stationFault.dataRecoveryLowDisk";
    public static final String FAULT_DATA_RECOVERY_FAULT         = "stationFault.dataRecoveryFault";
    public static final String FAULT_DATA_RECOVERY_SAVE          = "stationFault.dataRecoverySave";
    public static final String FAULT_LOW_META_SPACE              = "stationFault.lowMetaSpace";
    public static final String FAULT_FACTORY_DEFAULT_CREDENTIALS = "stationFault.factoryDefaultCredentials";


//  Attributes
////////////////////////////////////////////////////////////////

    public static final Logger logger = Logger.getLogger("sys"); 
    
    /**
     * Both space and station are assigned in loadStation and stay null until boot reaches it,
     * which is why saveAsync checks station before doing anything.
     */
    public static BComponentSpace space;
    public static BStation station;
    public static File bootFile;
    public static Console console;
    
    /**
     * Save bookkeeping. lastSaveAttemptTicks is set at the start of every saveSync; the other
     * fields change only after a successful save. The tick fields start at class-load time, so
     * elapsed times before the first save are measured from then.
     */
    public static BAbsTime lastSuccessfulSaveTime = BAbsTime.NULL;
    public static long lastSuccessfulSaveTicks = Clock.ticks();
    public static long lastSaveAttemptTicks = Clock.ticks();
    public static long lastSaveSpan;
    /**
     * True while saveSync holds saveLock. saveAsync reads it without a lock and drops any request
     * made while it is set.
     */
    public static boolean inSave;
    public static File lastSaveFile;
    /**
     * Reset at the start of bootStation and set only after waitForSteadyState's sleep finishes.
     */
    public static boolean atSteadyState = false;
    public static FileLock bootFileLock;   // used to lock the bog
    
    /**
     * Held for the whole of saveSync, so saves from shutdown, save jobs and the no-job fallback
     * run strictly one after another.
     */
    public static final Object saveLock = new Object();   
    public static boolean stationStarted = false;
    
    /**
     * Each listener list is guarded by synchronizing on the list itself. Dispatch iterates a
     * copied array, so listeners can add or remove themselves during a callback.
     */
    static final List<SaveListener> saveListeners = new ArrayList<SaveListener>();
    static final List<RemoteListener> remoteListeners = new ArrayList<RemoteListener>();

    /**
     * Current fault key, or null when there is no fault. While demoOnly is set, setStationFault
     * never lets it return to null.
     */
    static String stationFault = null;
    static boolean demoOnly = false;  // in demoOnly mode

    /**
     * restoreLock guards restoreComplete and the decision to set saveAfterRestore. A save request
     * that races with boot is therefore either deferred or runs after the restore.
     */
    static final Object restoreLock = new Object();
    static boolean restoreComplete = false;
    static boolean saveAfterRestore = false;

    /**
     * Makes the body of shutdown run once, even when it is called repeatedly or from several
     * threads.
     */
    static final AtomicBoolean stationIsShutdown = new AtomicBoolean(false);

    
//  Boot
////////////////////////////////////////////////////////////////
    
    static void bootStation(File bootFile)
        throws Exception
    {
        // console
        console = new Console();

        // Allow the console to not start using an environment variable
        String nre_console = System.getenv("NRE_CONSOLE");
        // The console starts when NRE_CONSOLE is unset or holds any value other than "false" in
        // any letter case.
        if (nre_console == null || !nre_console.equalsIgnoreCase("false"))
        {
            console.start();
        }

        // get lock on config bog so to prevent
        // multiple station instances from booting
        // off of same config bog
        bootFileLock = FileLock.lock(bootFile);

        // suspend engine until restore complete
        AccessController.doPrivileged((PrivilegedAction<EngineManager>)Nre::getEngineManager).suspend();

        // load station
        atSteadyState = false;
        // Later steps read static state set here: loadStation assigns station and space, which
        // initDataRecoveryService and startStation use. Load failures end the process inside
        // loadStation instead of throwing.
        loadStation(bootFile);
        Nre.loadPlatform();
        checkLicense();

        // services/data recovery
        initDataRecoveryService();
        // initDataRecoveryService restores recovery sources and starts the recovery service before
        // startAllServices starts the remaining services.
        initServices();

        // now let components get properly fathered and started
        space.fw(105, Boolean.FALSE, null, null, null);

        // start station 
        startStation();
        // Once restoreComplete is true, saveAsync stops deferring. Any request deferred before
        // this point is handled by the saveAfterRestore check below.
        synchronized(restoreLock)
        {
          restoreComplete = true;
        }

        // resume engine
        AccessController.doPrivileged((PrivilegedAction<EngineManager>)Nre::getEngineManager).resume();
        console.ready();

        // saveAfterRestore is set either by a saveAsync call made during restore or when the
        // recovery service reports recovered data. In both cases the restored state is written
        // once the engine has resumed.
        if ( saveAfterRestore )
        {
          saveAsync( null );
        }

        // steady state (10 seconds by default)
        waitForSteadyState();

        // start manager threads
        AccessController.doPrivileged((PrivilegedAction<StationManager>)Nre::getStationManager).start();
        // The manager threads start only after the steady-state sleep, which is 10 seconds by
        // default.
        AccessController.doPrivileged((PrivilegedAction<ResourceManager>)Nre::getResourceManager).start();
        AccessController.doPrivileged((PrivilegedAction<Metrics.Recount>)Nre::getMetricsRecount).start();
        // A failure to start the engine watchdog is printed and swallowed, so boot completes
        // without it.
        try
        {
            Nre.getPlatform().startEngineWatchdog();
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
    }
    
    static void loadStation(File bootFile)
        throws Exception
    {
        // Every failure, including the explicit checks below, is caught here and ends the process
        // with ERROR_CANNOT_LOAD_BOG (-5). Callers never receive an exception from this method.
        try
        {
          long t1 = Clock.ticks();
          logger.info("Loading \"" + bootFile + "\"...");
          
          if( !bootFile.exists() )
            throw new Exception( bootFile.getPath()+" file does not exist, can not load station" );
          
          if( bootFile.length() == 0 )
            throw new Exception( bootFile.getPath()+" file is empty, can not load station" );
          
          // load station config
          ValueDocDecoder.BogDecoderPlugin plugin = new ValueDocDecoder.BogDecoderPlugin(bootFile);
          ValueDocDecoder decoder = new ValueDocDecoder(plugin);
          // Type names in the file are resolved through the registry's resolver. A decoded root
          // that is not a BStation is rejected just below.
          decoder.setTypeResolver(AccessController.doPrivileged((PrivilegedAction<NRegistry>)Nre::getRegistryManager).typeResolver);
          BValue val = decoder.decodeDocument();
          if (!(val instanceof BStation))
          {
            throw new Exception("The config.bog contains " + val.getType() + ", not baja:Station");
          }
          station = (BStation)val;
          // Decoder warnings do not stop the boot; they are only printed as a banner with the
          // warning count.
          if ((decoder.getWarningCount() > 0))
          {
              System.out.println("###########################################################################");
              System.out.println("#");
              System.out.println("# WARNING: \"config.bog\" contains " + decoder.getWarningCount() + " warnings");
              System.out.println("#");
              System.out.println("###########################################################################");
          }
          
          // make sure name  
          String name = Nre.protectedStationHome.getName();
          // The station name always comes from the station directory name. A name that is not a
          // valid slot name aborts the load, and a stored name that differs is overwritten.
          if (!SlotPath.isValidName(name))
            throw new Exception("Invalid station name \"" + name + '"');
          if (!name.equals(station.getStationName()))
            station.setStationName(name);

          // make sure station tagged ok
          if (station.getCategoryMask().isNull())
            station.setCategoryMask(BCategoryMask.make("1"), null);
          
          // create station space
          space = new BComponentSpace("station", LexiconText.make("baja", "nav.station"), BOrd.make("station:"));
          space.fw(105, Boolean.TRUE, null, null, null);
          BLocalHost.INSTANCE.addNavChild(space);
          BLocalHost.INSTANCE.mountSpace(space);
          space.setRootComponent(station);
          
          long t2 = Clock.ticks();
          logger.info("Loaded (" + (t2-t1) + "ms)");
        }
        catch (Throwable e)
        {
            logger.log(Level.SEVERE, "Cannot load station", e);
            System.exit(ERROR_CANNOT_LOAD_BOG);
        }
    }

    static void checkLicense()
        throws Exception
    {
        // checkFeature throws LicenseException when the station feature is missing. In that case
        // the license state is dumped and the process exits with -3.
        try
        {
            // if we don't have proper station license, a LicenseException will be thrown
            Feature f = Sys.getLicenseManager().checkFeature("tridium", "station");
            AccessController.doPrivileged((PrivilegedAction<ResourceManager>)Nre::getResourceManager).checkLicense(f);
            // When the feature has no demoOnly attribute, it defaults to false and stationFault is
            // left as is.
            demoOnly = f.getb("demoOnly", false);

            // if demoOnly, we'll treat it as if a fault
            if (demoOnly)
              stationFault = FAULT_DEMO_ONLY;
        }
        catch(LicenseException e)
        {
            logger.log(Level.SEVERE, "Not licensed: " + e);
            AccessController.doPrivileged((PrivilegedAction<NLicenseManager>)Nre::getLicenseManager).dump();
            System.out.println("");
            System.out.println("########################################");
            System.out.println("# FATAL: Not licensed to run a station #");
            System.out.println("########################################");
            System.exit(Station.ERROR_INVALID_LICENSE);
        }
    }

// Services manipulation
////////////////////////////////////////////////////////////////
    static void initDataRecoveryService()
        throws Exception
    {
        long t1 = Clock.ticks();

        // drs stays null when the recovery service is missing or disabled. In that case nothing is
        // restored and no timing is logged.
        BIDataRecoveryService drs = null;
        try
        {
            drs = (BIDataRecoveryService) AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager)
                                            .getService("baja:IDataRecoveryService");

            // see if the service is enabled or not
            if (!drs.isEnabled())
            {
                drs = null;
            }
        }
        catch (ServiceNotFoundException e)
        {
            // no problem, DataRecoveryService just isn't available
            drs = null;
        }

        // ok, restore/start the data recovery component recorder
        if (drs != null)
        {
            BDataRecoveryComponentRecorder cr = null;
            boolean recordingStarted = false;
            BObject c = (BObject) drs;
            // The recorder instance is taken from the default agent registered for the recorder
            // type on the recovery service object, then bound to that service.
            cr = (BDataRecoveryComponentRecorder) c.getAgents().filter(AgentFilter.is(BDataRecoveryComponentRecorder.TYPE)).getDefault().getInstance();
            cr.setDataRecoveryService(drs);

            // hand the recorder to the space while the restore runs
            space.fw(1002, cr, null, null, null);
            try
            {
                // restore service sources (from DataRecoveryService)
                AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager).initDataRecoverySourceServices(drs);
                // recordingStarted decides whether the recorder is added below. Only a
                // DataRecoveryServiceInFaultException clears it; other errors during startup are
                // logged and recording still proceeds.
                recordingStarted = true;
                try
                {
                  drs = AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager)
                    .startDataRecoveryService();
                    cr.setDataRecoveryService(drs);
                    // The OR keeps a save request that was already deferred, and adds one when the
                    // started service has recovery data.
                    saveAfterRestore = saveAfterRestore || drs.hasRecoveryData();
                }
                catch (DataRecoveryServiceInFaultException e)
                {
                    recordingStarted = false;
                    logger.log(Level.WARNING, "DataRecoveryService in fault, could not restore recovery data (if any existed). Data recovery component recording not started.", e);
                }
                catch (Throwable e)
                {
                    logger.log(Level.SEVERE, "Error during restoration by the DataRecoveryService.  Some recovery data may not be restored for service " + drs, e);
                }
            }
            finally
            {
                // Placed in finally so this counterpart call runs even when the restore above
                // throws.
                space.fw(1002, null, null, null, null);
            }

            // add component recording for data recovery service
            try
            {
                // A failure to add the recorder is logged and boot continues without component
                // recording.
                if (recordingStarted)
                {
                    AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager).addDataRecoveryComponentRecorder(drs, cr);
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "DataRecoveryService component space recorder could not be initialized.  Component space recovery data may not be recorded for service " + drs, e);
            }

            long t2 = Clock.ticks();

            logger.info("DataRecoveryService restoration check complete (" + (t2 - t1) + "ms)");
        }

    }
    
    static void initServices()
        throws Exception
    {
        // now startup services
        long t1 = Clock.ticks();
        AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager).startAllServices();
        long t2 = Clock.ticks();
        logger.info("Services Initialized (" + (t2-t1) + "ms)");
    }
    
// Start/Stop
////////////////////////////////////////////////////////////////
    
    static void startStation()
        throws Exception
    {
        long t1 = Clock.ticks();
        station.start();
        // stationStarted is set as soon as station.start() returns. An exception from the platform
        // notification below is printed and does not stop startup.
        stationStarted = true;

        try
        {
            Nre.getPlatform().stationStarted();
        }
        catch(Throwable e) { e.printStackTrace(); }

        AccessController.doPrivileged((PrivilegedAction<EngineManager>)Nre::getEngineManager).stationStarted(station);
        long t2 = Clock.ticks();
        logger.info("Niagara Runtime Environment: " + Sys.getBajaVersion());
        // The total time is measured from Bootstrap.bootTime, so it covers the whole process
        // start, not just this method.
        logger.info("*** Station Started (" + (t2-t1) + "ms) [" + (System.currentTimeMillis() - Bootstrap.bootTime) + "ms total] ***");
    }

    static void waitForSteadyState()
        throws Exception
    {
        // default 10 seconds = "steady state"
        int ms = AccessController.doPrivileged((PrivilegedAction<Integer>)(() -> Integer.getInteger("niagara.steadystate", 10 * 1000)));
        Thread.sleep(ms);
        atSteadyState = true;
        logger.fine("At Steady State (" + ms + "ms)");

        // notify declarative services of steady state
        AccessController.doPrivileged((PrivilegedAction<EngineManager>)Nre::getEngineManager).atSteadyState(station);
    }

    public static void shutdown(boolean exit)
        throws Exception
    {   
      // Delegates with exit code 0.
      shutdown(exit, 0);
    }
    
    public static void shutdown(boolean exit, int exitCode)
        throws Exception
    {   
        // The lock plus compareAndSet means a second caller waits until the first caller finishes
        // the sequence, then skips it. Both callers still exit if asked to.
        synchronized(stationIsShutdown)
        {
          if ( stationIsShutdown.compareAndSet(false,true))
          {
            try
            {
                // A save failure is logged and shutdown continues, so the station and services are
                // still stopped.
                saveSync();
            }
            catch (Throwable e)
            {
                logger.log(Level.SEVERE, "Could not save station during shutdown", e);
            }

            // notify DataRecoveryService that shutdown processing has started
            try
            {
                BIDataRecoveryService dataRecoveryService = AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager).getActiveDataRecoveryService();
                if (dataRecoveryService != null)
                {
                    dataRecoveryService.shutdownStarted();
                }
            }
            catch (Throwable e)
            {
                logger.log(Level.WARNING, "Could not notify DataRecoveryService of pending station shutdown", e);
            }

            // shutdown threads
            AccessController.doPrivileged((PrivilegedAction<StationManager>)Nre::getStationManager).kill();

            // shutdown station
            stopStation();
            // The station is stopped before the services it runs on.
            stopServices();
     
            // Releasing the lock lets another station process boot from the same file.
            bootFileLock.unlock();
            
            logger.info("*** Station shutdown ***");
            System.out.flush();
          }
        }

        // Runs outside the lock, so even a call that found shutdown already done exits with its
        // own code.
        if (exit)
        System.exit(exitCode);
    }

    static void stopStation()
        throws Exception
    {
        station.stop();
        logger.info("Station stopped");
    }

    static void stopServices()
        throws Exception
    {
        AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager).stopAllServices();
        logger.info("Services stopped");
    }


//  Station Info
////////////////////////////////////////////////////////////////

  public static String getStationFault() { return stationFault; }
  public static void setStationFault(String fault) 
  { 
    // An unchanged value returns early without a broadcast. In demo mode, setStationFault(null)
    // turns into FAULT_DEMO_ONLY; if that was already the current fault, it is broadcast again.
    if (BString.equals(stationFault, fault)) return;

    // depending on demoOnly flag, can't reset to normal
    if (demoOnly && fault == null)
      stationFault = FAULT_DEMO_ONLY;
    else
      stationFault = fault;

    broadcastStationFault();
  }

  public static void broadcastStationFault() 
  {
    // The payload is the fault key encoded in the platform default charset. An empty payload tells
    // listeners there is no fault.
    byte[] payload = (stationFault == null) ? new byte[0] : stationFault.getBytes();
    Message msg = new Message("stationFault", payload);
    fireRemoteEvent(msg);
  }

  /**
   * Any error while listing backups is printed, and an empty array is returned.
   */
  public static File[] getBackups()
  {
    File[] files;
    final String ext = "config";
    File src;

    try
    {
      src = Sys.getProtectedStationHome();
      files = FileUtil.getBackups( src, ext );
    }
    catch( Throwable e )
    {
      e.printStackTrace();
      files = new File[0];
    }
    return files;
  }

  /**
   * Rename the specified station config.bog to a new backup name.  File
   * may not exist yet if this the first time its been saved.
   * 
   * @param file the spec config file to roll over
   * @return the new backup file if successfully rolled over
   */
  public static File renameToBackup( File file )
  {
    File ret;

    try
    {
      // The number of backups to keep comes from the platform. Any error is printed and null is
      // returned, which saveSync records in its job log as the text "null".
      final int maxBackups = Nre.getPlatform().getStationSaveBackupCount();
      ret = FileUtil.renameToBackup(file, maxBackups);
    }
    catch( Throwable e )
    {
      e.printStackTrace();
      ret = null;
    }
    return ret;
  }

//  Save
////////////////////////////////////////////////////////////////

 /**
   * Run the <code>saveSync()</code> method on a seperate thread, unless we are
   * already mid-save, where we can ignore the request.
   *
   * @param cx call context (may be null)
   */
  public static void saveAsync(final Context cx)
    throws Exception
  {
    // Fails fast when the process was not booted through bootStation.
    if (station == null) throw new IllegalStateException("System not booted as station");

    // If we're already saving, ignore the request
    if ( inSave )
      return;
    
    // If we're doing a save during the restore, we need to save after we've
    // starting up the recovered services.
    synchronized( restoreLock )
    {
      // Before restore completes, the request is only recorded; bootStation calls saveAsync again
      // after setting restoreComplete.
      if ( !restoreComplete )
      {
        saveAfterRestore = true;
        return;
      }
    }

    // Without a JobService, save on the calling thread
    try
    {
      // Without a job service, the save falls back to saveSync and blocks the calling thread.
      new BStationSaveJob().submit(cx);
    }
    catch(ServiceNotFoundException e)
    {
      logger.severe("Missing JobService");
      saveSync();
    }
  }

  /**
   * Save the current station database synchronous.  The content
   * of the station is encoded to the "config.bog.working" file until
   * completed.  Then the current "config.bog" is renamed as a backup
   * and "config.bog.working" is renamed to "config.bog".
   *
   * @throws Exception if save fails
   */
  public static void saveSync()
    throws Exception
  {
    saveSync(new BStationSaveJob());
  }

  /**
   * Save the current station database synchronous reporting to
   * the a job log, with a progress total of 100.
   *
   * @see #saveSync()
   */
  public static void saveSync(BJob job)
    throws Exception
  {
    saveSync(job, 100);
  }

  public static void saveSync(final BJob job, final int progressTotal)
    throws Exception
  {
    // setup
    final JobLog log = job.log();
    // Declared before the try so the catch can use them. If the save fails before listeners are
    // fetched, list is still empty and saveFail notifies no one.
    BComponent[] services = null;
    SaveListener[] list = new SaveListener[0];
    logger.info("Saving station...");
    log.start("Saving station...");

    synchronized (saveLock)
    {
      inSave = true;
      try
      {
        // get services with baja:IDataRecoveryService interface
        try
        {
          // Every recovery service gets saveStarted before the write. It then gets saveFinished on
          // success, or saveFailed with the exception if the save throws.
          services = AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager).
              getServices("baja:IDataRecoveryService");
        }
        catch (ServiceNotFoundException e)
        {
          // no services with recovery interfaces exist
          services = null;
        }
        
        // Update those that need updated
        if ( services != null )
        {
          for (BComponent service : services)
          {
            ((BIDataRecoveryService) service).saveStarted();
          }
        }
        
        // normal save
        File file = new File(Nre.protectedStationHome, "config.bog");
        // The working file sits next to config.bog. If a save stops before the final rename,
        // checkForWorkingFile in main renames it to config.bog on the next boot.
        File working = new File(file + ".working");
        long t1 = Clock.ticks();
        lastSaveAttemptTicks = t1;
        try
        {
            // File work runs in a privileged block. Checked exceptions come back wrapped in
            // PrivilegedActionException and are unwrapped below.
            AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () ->
            {
                // write temp working file
                log.start("Write working to " + working);
                StationEncoder writer = null;
                writer = new StationEncoder(working, job, progressTotal);

                // The working file is written zipped.
                writer.setZipped(true);
                writer.encodeDocument(station);
                writer.close();

                // The encoder collects encoding exceptions instead of stopping. The first one only
                // marks this log step failed, and the save goes on.
                Optional first = writer.getUnhandledEncodingExceptions().findFirst();

                if ( first.isPresent() )
                {
                    log.endFailed((Throwable) first.get());
                }
                else
                {
                    log.endSuccess();
                }

                // make backup
                log.start("Make backup");
                // The current config.bog is renamed to a backup before the working file is moved
                // into place. Between the two renames config.bog is absent, a state main handles
                // by using the working file.
                File backup = renameToBackup(file);
                log.endSuccess("" + backup);

                // rename working to file
                log.start("Rename working to " + file);
                // A rename failure is recorded in the job log, and the method continues to the
                // listener step.
                if (!working.renameTo(file))
                {
                    log.endFailed(new Exception("Failed to rename working file"));
                }
                else
                {
                    log.endSuccess();
                }

                return null;
            });
        }
        catch (PrivilegedActionException e)
        {
            // Rethrows the original exception so the outer catch handles it.
            throw e.getException();
        }
        // Listeners are fetched after the file is written. Their stationSave calls run in order;
        // an exception from one skips the rest and goes to the catch, where saveFail notifies this
        // list.
        list = getSaveListeners();
        for (SaveListener l : list)
        {
          log.start("Save " + l);
          l.stationSave();
          log.endSuccess();
        }
        System.gc();
        // Each listener gets stationSaveOk; an exception from one listener is printed and does not
        // stop the others.
        saveOk(list);   // signal success to save listeners
        
        // Clear all those that need clearing
        if (services != null)
        {
          for (BComponent service : services)
          {
            ((BIDataRecoveryService) service).saveFinished();
          }
        }
        
        // success
        long t2 = Clock.ticks();
        // The success fields are updated only on this path, after listeners and recovery services
        // have been told.
        lastSaveFile      = file;
        lastSuccessfulSaveTicks = t2;
        lastSaveSpan      = t2-t1;
        lastSuccessfulSaveTime  = Clock.time();
        logger.info("Saved " + file + " (" + lastSaveSpan + "ms)");
        log.success("Saved " + lastSaveSpan +"ms");
        // Final progress equals progressTotal, e.g. 100 for the default.
        job.progress(progressTotal);
      }
      catch(Exception e)
      {
        logger.log(Level.SEVERE, "Save failed", e);
        saveFail(list, e.toString());   // signal failure to save listeners
        if (services != null)
        {
          for (BComponent service : services)
          {
            ((BIDataRecoveryService) service).saveFailed(e);
          }
        }    
        // Rethrown after listeners and recovery services have been notified, so callers still see
        // the failure.
        throw e;
      }
      finally
      {
        // Cleared in finally, so a failed save does not leave saveAsync ignoring every later
        // request.
        inSave = false;
      }
    }
  }
  
  private static void saveOk(SaveListener[] list)
  {
    // Each listener is called on its own; an exception is printed and the next listener still
    // runs.
    if (list == null) return;
    for (SaveListener l : list)
    {
      try
      {
        l.stationSaveOk();
      }
      catch(Throwable err)
      {
        err.printStackTrace();
      }
    }
  }
  
  private static void saveFail(SaveListener[] list, String msg)
  {
    // Same per-listener isolation as saveOk, with the failure text passed to each listener.
    if (list == null) return;
    for (SaveListener l : list)
    {
      try
      {
        l.stationSaveFail(msg);
      }
      catch(Throwable err)
      {
        err.printStackTrace();
      }
    }
  }

  /**
   * Return the a string description of how long
   * ago the last save was completed.
   * 
   * @return duration string
   */
  public static String getLastSaveDurationString()
  {
    long t = lastSuccessfulSaveTicks;
    // Returns "null" when the tick field is 0. Otherwise the result is the elapsed time formatted
    // by BRelTime followed by " ago".
    if (t == 0) return "null";
    return BRelTime.toString(Clock.ticks()-t) + " ago";
  }

  /**
   * Check if a config file exists. If not look for a working
   * file and try to rename that to config file.
   *
   * Rules:
   * <ul>
   * <li> the config.bog/xml file does not exist but the working version does
   * </ul>
   *
   * Then rename it. If the rename fails an exception is thrown.
   *
   * @param config The name of the config file
   *
   * @throws IOException if something goes wrong.
   */
  private static void checkForWorkingFile(File config)
    throws IOException
  {
    // Nothing abnormal happening if the config exists, don't go any further
    if( config.exists() )
    {
      return;
    }

    // If the config doesn't exist then
    // lookup the working version of it
    File lookForMe = new File(config.getCanonicalPath()+".working");

    // Is there a working version to rename if the config isn't there?
    if( lookForMe.exists() )
    {
      // Yes, so rename it
      if( !lookForMe.renameTo(config) )
      {
        // If the rename fails then throw an exception
        throw new IOException("Failed to rename working file");
      }
    }
  }

//  Remote Events
////////////////////////////////////////////////////////////////
  
  public static void broadcastStationMixIns()
  {
    try
    {
      // Payload layout: an int 0 as a reserved field, an int count, then each type signature
      // written with writeUTF. decodeMixIns reads the fields in the same order.
      Type[] mixIns = space.getEnabledMixIns();
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      out.writeInt(0); // reserved
      out.writeInt(mixIns.length);
      for(int i=0; i<mixIns.length; ++i)
        out.writeUTF(mixIns[i].toString());
      Message msg = new Message("mixIns", bout.toByteArray());
      fireRemoteEvent(msg);
    }
    catch(Throwable err)
    {
      // Any error is printed and no event is sent.
      err.printStackTrace();
    }
  }
  
  /**
   * Signatures with no local type are skipped with a warning, so the result can be shorter than
   * the count in the payload.
   */
  public static Type[] decodeMixIns(byte[] payload)
    throws Exception
  {
    ArrayList acc = new ArrayList();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
    in.readInt(); // reserved
    int size = in.readInt();
    for(int i=0; i<size; ++i)
    {
      String typeSig = in.readUTF();
      try
      {
        acc.add(Sys.getType(typeSig));
      }
      catch(Exception e)
      {
        System.out.println("WARNING: No local type for MixIn " + typeSig);
        System.out.println("  " + e);
      }
    }
    return (Type[])acc.toArray(new Type[acc.size()]);
  }
  
  public static void fireRemoteEvent(Message msg)
  {
    // Listeners are called on a snapshot array. An exception from one is printed and the others
    // still receive the message.
    RemoteListener[] list = getRemoteListeners();
    for(int i=0; i<list.length; ++i)
    {
      try
      {
        list[i].stationEvent(msg);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public static Message remoteCall(Message req)
    throws Exception
  {
    // The request id selects the handler. "resource.update" returns null, and an unknown id
    // throws.
    String id = req.id;
    
////////////////////////////////////////////////////////////
// Resource Management
////////////////////////////////////////////////////////////    
    
    if (id.equals("resource.update"))
    {
      AccessController.doPrivileged((PrivilegedAction<ResourceManager>)Nre::getResourceManager).update();
      return null;
    }  
    
    if (id.equals("resource.report"))
    {
      return AccessController.doPrivileged((PrivilegedAction<ResourceManager>)Nre::getResourceManager).report(req);
    }  
    
////////////////////////////////////////////////////////////
// Module Version
//////////////////////////////////////////////////////////// 
    
    if (id.equals("module.version"))
    {

      // The payload is either a module name, or a module name and a RuntimeProfile constant
      // separated by a colon. Only ModuleNotFoundException becomes a Version.NULL reply; other
      // errors propagate to the caller.
      String moduleOrModAndRtProfile = new String(req.payload);
      try
      {
        if(moduleOrModAndRtProfile.contains(":"))
        {
          String[] parts = moduleOrModAndRtProfile.split(":");
          ModuleInfo moduleInfo = Sys.getRegistry()
                  .getModule(parts[0], RuntimeProfile.valueOf(parts[1]));
          return new Message(req.id, moduleInfo.getVendorVersion().toString().getBytes());
        }
        else
        {
          // Without a profile, the first module returned for that name supplies the version.
          ModuleInfo[] moduleInfo = Sys.getRegistry().getModules(new String(req.payload));
          return new Message(req.id, moduleInfo[0].getVendorVersion().toString().getBytes());
        }
      }
      catch(ModuleNotFoundException e)
      {
        return new Message(req.id, Version.NULL.toString().getBytes());
      }
    }  
    
////////////////////////////////////////////////////////////
// Catchall
//////////////////////////////////////////////////////////// 
    
    throw new Exception("Unknown call: " + id);
  }
  
  public static RemoteListener[] getRemoteListeners() 
  {
    synchronized(remoteListeners)
    {
      // The copy is made under the lock, so callers can iterate it without holding the lock.
      return (RemoteListener[])(remoteListeners.toArray(
        new RemoteListener[remoteListeners.size()]));
    }
  }
  
  public static void addRemoteListener(RemoteListener l)
  {
    synchronized(remoteListeners)
    {
      // No duplicate check is made, so a listener added twice is called twice.
      remoteListeners.add(l);
    }
  }
  
  public static void removeRemoteListener(RemoteListener l)
  {
    synchronized(remoteListeners)
    {
      remoteListeners.remove(l);
    }
  }
  
  public static SaveListener[] getSaveListeners() 
  {
    synchronized(saveListeners)
    {
      return (SaveListener[])(saveListeners.toArray(
        new SaveListener[saveListeners.size()]));
    }
  }
  
  public static void addSaveListener(SaveListener l)
  {
    synchronized(saveListeners)
    {
      saveListeners.add(l);
    }
  }
  
  public static void removeSaveListener(SaveListener l)
  {
    synchronized(saveListeners)
    {
      saveListeners.remove(l);
    }
  }
  
  
//  Command line main
//////////////////////////////////////////////////////////////////////////
  
  public static void usage()
  {    
    println("");
    println("usage:");
    println("  station [nreOptions] <project> [stationOptions]");
    println("parameters:");
    println("  project       station database containing 'config.xxx'");
    println("nreOptions:");
    println("  -locale:<x>   set the default locale (en_US)");    
    println("stationOptions:");
    println("  -bootFile:<x> use the specified file in project dir to boot station");    
  }
  
  static void println(String s) { System.out.println(s); }
  
  /**
   * Main entry point for starting station
   * when launched from command line.
   */
  public static void main(String[] argv)
    throws Exception
  {
    // check arguments
    if (argv.length < 1)
    {
      // Prints usage and exits with -2 when no arguments are given.
      usage();
      System.exit(ERROR_INVALID_USAGE);
    }
      
   // check station dir exists
    if ( !Nre.protectedStationHome.exists() || !Nre.protectedStationHome.isDirectory())
    {
      logger.severe("FATAL: Station directory not found: " + Nre.protectedStationHome);
      System.exit(ERROR_BOG_NOT_FOUND);
    }

    /* check if there is exactly one other station installed which matches this
     * station name when ignoring the case; if so, use it.
     */
    String station2boot = Nre.args.parameters[1];
    // Looks for a sibling station directory whose name matches the requested one ignoring case.
    // For example, asking for "Plant1" when only "plant1" exists switches to "plant1". The switch
    // happens only for exactly one match whose name differs.
    File[] matches = Nre.protectedStationHome.getParentFile().listFiles( ( dir, name ) -> name.equalsIgnoreCase( station2boot ));
    if( matches.length == 1 && !matches[ 0 ].getName().equals( station2boot ))
    {
        StringBuilder b = new StringBuilder();
        b.append("\n###########################################################################\n");
        b.append("# Could not find an exact match for given station name: ");
        b.append(station2boot).append('\n');
        b.append("# Using station '").append(matches[0].getName() ).append("' since it is a case insensitive match.");
        b.append("\n###########################################################################\n");
        logger.warning(b.toString());

        Nre.protectedStationHome = matches[ 0 ];
    }
    
    // The -bootFile option names a file inside the station directory; without it, config.bog is
    // used.
    String bootSpec = Nre.args.getOption("bootFile");
    if (bootSpec != null)
    {
      bootFile = new File(Nre.protectedStationHome, bootSpec);

      // Check if the boot file and config exist
      checkForWorkingFile(bootFile);

      if (!bootFile.exists())
      {
        logger.severe("FATAL: Station database not found: " + bootFile);
        System.exit(ERROR_BOG_NOT_FOUND);
      }
    }
    else
    {
      File config = new File(Nre.protectedStationHome, "config.bog");

      // Check if the config exists
      checkForWorkingFile(config);
      
      if (!config.exists())
      {
        logger.severe("FATAL: Station database not found: " + config);
        System.exit(ERROR_BOG_NOT_FOUND);
      }
      else
      {
        bootFile = config;
      }
    }

    // boot the station (locks the boot file)
    try
    {
      // A FileLockException means the boot file lock could not be obtained, typically because
      // another process holds it. Both that case and any other boot failure exit with
      // REQUEST_REBOOT (-7).
      bootStation(bootFile);
    } catch ( FileLockException ex )
    {
        logger.log(Level.SEVERE, "FATAL: Station " + Nre.protectedStationHome.getName() +
                " failed, could not obtain lock on station bootfile \"" + bootFile.getName() + "\":\n", ex );
        System.exit( REQUEST_REBOOT );
    }
    catch(Exception e)
    {
        logger.log(Level.SEVERE, "FATAL: Station " + Nre.protectedStationHome.getName() + " failed to boot", e);
        System.exit(REQUEST_REBOOT);
    }
  }

//  Inner Classes
////////////////////////////////////////////////////////////////
  
  public static class Message
  {
    public Message(String id, byte[] payload)
    {
      // A null payload is replaced with the shared empty array.
      if (payload == null) payload = noPayload;
      this.id = id;
      this.payload = payload;
    }
    
    public final String id;    
    public final byte[] payload;
    
  }

  public interface RemoteListener
  {
    public void stationEvent(Message msg) throws Exception;
  }
  
  public interface SaveListener
  {
    public void stationSave() throws Exception;
    public void stationSaveOk() throws Exception;
    public void stationSaveFail(String err) throws Exception;
  }

/////////////////////////////////////////////////////////////////////
// StationEncoder
/////////////////////////////////////////////////////////////////////
  
  /**
   * StationEncoder handles saving the station config.
   */
  static class StationEncoder
    extends ValueDocEncoder
  {
    /** Standard ctor for persisting this station.*/
    StationEncoder(File file, BJob job, int progressTotal)
      throws Exception
    {
      // The total component count is taken once at construction and used only to scale progress.
      super(file, null);
      this.job = job;
      this.totalProgress = progressTotal;
      total = Station.station.getComponentSpace().getComponentCount() ;

      ValueDocEncoder.BogEncoderPlugin plugin = (ValueDocEncoder.BogEncoderPlugin) getPlugin();
      // With failing disabled, encoding errors are collected instead of aborting the write;
      // saveSync reads them after close.
      plugin.setFailOnEncodingExceptions(false);

      // Password values are written through an encoder built from the keyring.
      plugin.setBogPasswordObjectEncoder(BogPasswordObjectEncoder.makeKeyring());
    }

    @Override
    protected void encodingComponent(BComponent component)
      throws IOException
    {
      super.encodingComponent(component);
      // Without a job there is no cancel check and no progress reporting.
      if (job == null) return;

      // check for flagged as canceled
      if (!job.isAlive() && job.isMounted()) throw new JobCancelException();

      // periodic progress updates
      count++;
      // Every 10th component sends a heartbeat and a progress update. For example, count 250 with
      // total 1000 and totalProgress 100 gives progress 25.
      if ( count % 10 == 0 )
      {
        // keep job from timing out
        job.heartbeat();

        int p = (int) ((double)count / (double)total * totalProgress);
        job.progress(p);
      }
    }

    BJob job;
    int total;
    int count;
    /**
     * Held as a double so the progress product is computed in floating point before truncation.
     */
    double totalProgress;
  }
  
}
