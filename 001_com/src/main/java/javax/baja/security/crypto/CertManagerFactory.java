/*
 * Lazily picks one ICryptoManager for the whole process and caches it, according to how the
 * runtime was booted. Inside a station it is the running station's crypto service. Otherwise it is
 * a manager created by reflection, of one type for a remote boot environment and another for a
 * local one. getInstance and isCertManagerActive read and write the instance field only while
 * holding mutex. A failed lookup leaves the field null, so the next call tries again.
 */
package javax.baja.security.crypto;

import com.tridium.sys.Nre;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.NotRunningException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;

/**
 * Creates an ICryptoManager instance based on environment.
 */
public class CertManagerFactory
{
  private static Logger log = Logger.getLogger("crypto");
  
  /**
   * @return true if an ICryptoManager instance is available
   */
  public static boolean isCertManagerActive()
  {
    try
    {
      // getInstance may throw, or it may return null without caching when a station exists but is
      // not yet running; both cases make this method report false.
      getInstance();
      synchronized(mutex)
      {
        return instance != null; 
      }
    }
    catch(Exception e)
    {
      // ignore
      return false;
    }
  }
  
  /**
   * @return An ICryptoManager based on the environment
   */
  public static ICryptoManager getInstance() throws Exception
  {
    synchronized (mutex)
    {
      if (instance == null)
      {
        // In the station branch, a null station throws, a station that is not yet running falls
        // through and returns null, and only a running station's service is cached.
        if (Nre.protectedStationHome != null)
        {
          if (Sys.getStation() == null)
          {
            throw new NotRunningException("station hasn't finished loading services, can't retrieve ICryptoManager instance");
          }
          
          if (Sys.getStation().isRunning())
          {
            instance = (ICryptoManager)Sys.getService(Sys.getType("platCrypto:CertManagerService"));
            
            if (instance == null)
            {
              throw new ServiceNotFoundException("unable to find CertManagerService");
            }
          }
        }
        else
        {
          if (Nre.bootEnv.isRemote())
          {
            instance = make(Sys.getType("platCrypto:WbAppletCertManager").getTypeClass());
            
            if (instance == null)
            {
              throw new ServiceNotFoundException("unable to find WbAppletCertManager instance");
            }
          }
          else
          {
            instance = make(Sys.getType("platCrypto:WbCertManager").getTypeClass());
            
            if (instance == null)
            {
              throw new ServiceNotFoundException("unable to find WbCertManager instance");
            }
          }
        }
      }

      return instance;
    }
  }
  
  /**
   * Finds a public no-argument method named make and invokes it; any failure is logged and turned
   * into null, which the caller reports as ServiceNotFoundException.
   */
  private static ICryptoManager make(@SuppressWarnings("rawtypes") Class clz)
  {
    try
    {
      return (ICryptoManager)clz.getMethod("make").invoke(clz);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.log(Level.SEVERE, "unable to call make on " + clz.getName(), e);
    }
    
    return null;
  }
  
  /**
   * Written only while holding mutex; it stays null until a lookup succeeds, and from then on the
   * same manager is returned on every call.
   */
  private static ICryptoManager instance = null;
  private static Object mutex = new Object();
}
