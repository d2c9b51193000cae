package com.tridium.program;

import com.tridium.crypto.core.cert.CertificateNotTrustedException;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.baja.status.BStatus;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProgramCode models the 
 * Java program implementation.
 *
 */
public class BProgramCode
  extends BCode
{
  /*-
  class BProgramCode
  {
    properties
    {
      className: String
        property = simple
        default = "ProgramImpl"
      checksum: int
        property = simple
        default = 0
      source: String
        property = simple
        default = ""
      userDefinedImports: String
        property = simple
        default = ""
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.program.BProgramCode(2309869916)1.0$ @*/
/*$$*/

////////////////////////////////////////////////////////////////
// Property "className"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code className} property.
   */
  public static final Property className = newProperty(BCode.className.getDefaultFlags(), "ProgramImpl");

////////////////////////////////////////////////////////////////
// Property "checksum"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code checksum} property.
   * @see #getChecksum
   * @see #setChecksum
   */
  public static final Property checksum = newProperty(1, 0, null);
  
  /**
   * Get the {@code checksum} property.
   * @see #checksum
   */
  public int getChecksum() { return getInt(checksum); }
  
  /**
   * Set the {@code checksum} property.
   * @see #checksum
   */
  public void setChecksum(int v) { setInt(checksum, v, null); }

////////////////////////////////////////////////////////////////
// Property "source"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code source} property.
   * @see #getSource
   * @see #setSource
   */
  public static final Property source = newProperty(1, "", null);
  
  /**
   * Get the {@code source} property.
   * @see #source
   */
  public String getSource() { return getString(source); }
  
  /**
   * Set the {@code source} property.
   * @see #source
   */
  public void setSource(String v) { setString(source, v, null); }

////////////////////////////////////////////////////////////////
// Property "userDefinedImports"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code userDefinedImports} property.
   * @see #getUserDefinedImports
   * @see #setUserDefinedImports
   */
  public static final Property userDefinedImports = newProperty(1, "", null);
  
  /**
   * Get the {@code userDefinedImports} property.
   * @see #userDefinedImports
   */
  public String getUserDefinedImports() { return getString(userDefinedImports); }
  
  /**
   * Set the {@code userDefinedImports} property.
   * @see #userDefinedImports
   */
  public void setUserDefinedImports(String v) { setString(userDefinedImports, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramCode.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public void stopped()
  {
    removeListener();
  }

  public final BProgram getProgram()
  {
    return (BProgram)getParent();
  }

  /**
   * Always returns an instance; with no class file or on a load failure an empty ProgramBase is
   * returned, so callers never see null.
   */
  public ProgramBase newProgramInstance()
  {
    if( getClassFile().length() > 0 )
    {
      // The cast here throws ClassCastException if the parent is not a BProgram; this happens
      // before the try.
      getProgram();
      try
      {
        ProgramBase instance = (ProgramBase)newInstance();
        setStatus(BStatus.ok);
        setFaultCause("");
        // A successful load means any certificate wait is over, so the trust store listener is
        // dropped.
        removeListener();
        return instance;
      }
      catch(Throwable e)
      {
        // Only a load refused for an untrusted certificate sets up a listener; the program can
        // then restart once a certificate is added to the user trust store.
        Throwable cause = e.getCause();
        if(cause instanceof CertificateNotTrustedException)
        {
          addListener();
        }
        log.log(Level.SEVERE, "Cannot load program code: " + toPathString(), e);
      }
    }

    // Should see if we can make this an error event??
    return new ProgramBase();
  }


  /**
   * Adds a listener for new certificates
   * into the user trust store
   */
  private void addListener()
  {

    // Guards against registering twice, which would restart the program more than once for each
    // added certificate.
    if(listener != null)
    {
      // we're already listening
      return;
    }

    listener = new ReloadProgramListener();

    // Trust store access runs privileged, so program code on the call stack does not limit the
    // lookup.
    AccessController.doPrivileged(
      (PrivilegedAction<Void>) () -> {
        try
        {
          CoreCryptoManager ccm = CoreCryptoManager.get(Nre.getSecurityInfoProvider());
          ICoreTrustStore store = ccm.getUserTrustStore();
          // Only a CoreKeyStore supports add listeners; with any other store the field stays set
          // but is never registered.
          if(store instanceof CoreKeyStore)
          {
            ((CoreKeyStore)store).registerCertAddedListener(listener);
          }
        }
        catch(Exception e)
        {
          // we can't do anything except not register the listener
          // so we're eating up the exception here
        }
        return null;
      });
  }

  /**
   * Removes the reload listener from the store
   */
  private void removeListener()
  {
    if(listener == null)
    {
      // we were never a listener
      return;
    }
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      try
      {
        CoreCryptoManager ccm = CoreCryptoManager.get(Nre.getSecurityInfoProvider());
        ICoreTrustStore store = ccm.getUserTrustStore();
        if(store instanceof CoreKeyStore)
        {
          ((CoreKeyStore)store).unregisterCertAddedListener(listener);
        }
      }
      catch(Exception e)
      {
        // we never got registered
        // so we're eating up the exception here
      }
      return null;
    });
    // Cleared even if unregistering failed, so a later addListener can register again.
    listener = null;
  }

  /**
   * Inner class that forces a program stop-start when a new certificate is added to the user trust store
   */
  class ReloadProgramListener implements CoreKeyStore.CertificateAddedListener
  {
    public void certificateAdded(X509Certificate cert)
    {
      // Stop then start reloads the code, which runs newProgramInstance again with the trust store
      // updated.
      getProgram().stop();
      getProgram().start();
    }

  }

  private ReloadProgramListener listener = null;
}
