/*
 * Adds user prompting to the core X.509 trust manager for Workbench. When a certificate chain is
 * rejected, the user chooses in a dialog whether to accept the leaf certificate. The choice is
 * saved as a host exemption that is marked allowed or denied. A refusal ends in a
 * CertificateException.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.TridiumX509TrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

/**
 * Certificate trust manager for use by Workbench.
 */
public class TridiumUIX509TrustManager extends TridiumX509TrustManager
{

   public TridiumUIX509TrustManager(ISecurityInfoProvider secInfo) throws Exception
   {
      super(secInfo);
   }
   
   /**
    * Prompt the user to accept or reject a certificate path.
    */
   protected void handleRejectedCertificate(X509Certificate chain[], CoreCryptoManager mgr, 
         CertValidationResult rslt, String hostname) throws Exception
   {
      Logger.getLogger("crypto").info("No trusted certificate found");
      // A changed certificate for a known host gets its own dialog, separate from the prompt shown
      // for a certificate the host has not presented before.
      if (rslt.certChanged())
      {
         if(BExemptionChangedDialog.show(null, rslt))
         {
            // Accepting stores an allowed exemption for the leaf certificate chain[0] under this
            // hostname.
            addExemption(chain[0], mgr, true, hostname);
         }
         else
         {
            // Record the changed certificate on the host's exemption.
            NHostExemption ex = mgr.getExemptionStore().getExemption(hostname);
            // Reads the host's existing exemption and records the new leaf certificate on it as
            // the changed one before saving it back.
            ex.setChanged(NX509Certificate.make(chain[0]));
            mgr.getExemptionStore().setExemption(ex);
            
            throw new CertificateException("certificate private key has changed");
         }
      }
      else
      {
         if(BExemptionPromptDialog.show(null, rslt))
         {
            addExemption(chain[0], mgr, true, hostname);
         }
         else
         {
            // Even a refusal is saved, as a denied exemption, before the exception reports the
            // failed checks: an untrusted chain, an unverified hostname or an expired certificate.
            addExemption(chain[0], mgr, false, hostname);
            certificateException(rslt.isValidCertChain(), rslt.isHostnameVerified(), rslt.isCertExpired());
         }
      }
   }
}
