/*
 * Checks the certificate chains that sign JAR entries, trying the system trust store first and
 * then the user trust store. initialize must run before the static validateCertChain, which
 * otherwise throws. Each trust store has one validator, and each validator caches a
 * CertificateEntry per CertPath holding the PKIX result and the SecurityConstants.checkTpk result,
 * so entries signed by the same chain are not checked again. When a signer carries a timestamp,
 * the chain and the signer certificate are checked at the timestamp's date, and the timestamp
 * authority's own path is checked and cached too. NPKIXCertPathChecker decides whether a critical
 * extended key usage extension counts as handled.
 */
package com.tridium.sys.module;

import com.tridium.crypto.core.cert.ValidationException;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.nre.security.SecurityConstants;

import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;

public final class ModuleCertValidator
{

  private static final String EXTENDED_KEY_USAGE = "2.5.29.37";
  private static final String CODE_SIGNING_USAGE = "1.3.6.1.5.5.7.3.3";
  private static final String TIME_STAMPING_USAGE = "1.3.6.1.5.5.7.3.8";

  /**
   * The only extension NPKIXCertPathChecker claims to handle, so PKIX passes it to check and
   * expects check to remove it from the unresolved set.
   */
  private static final HashSet<String> SUPPORTED_EXTENSIONS = new HashSet<>(Collections.singletonList(EXTENDED_KEY_USAGE));

  /**
   * Volatile so a thread that reads true outside the lock also sees the validators assigned inside
   * it.
   */
  private static volatile boolean initialized = false;

  private static final Object initializerLock = new Object();

  private static ModuleCertValidator SYSTEM_TRUST_STORE_VALIDATOR = null;

  private static ModuleCertValidator USER_TRUST_STORE_VALIDATOR = null;

  /**
   * Holds both signer and timestamp-authority paths, and failed results are stored as well, so a
   * failing chain is not checked again.
   */
  private final Map<CertPath, CertificateEntry> verifiedCertMap = new HashMap<>();

  private final KeyStore keyStore;

  private ModuleCertValidator(ICoreTrustStore store) throws Exception
  {
    this.keyStore = store.getKeyStore();
  }

  /**
   * The null checks inside the lock stop a validator from being built twice. If a constructor
   * throws, initialized stays false and a later call builds whichever validator is still null.
   */
  public static void initialize(final ICoreCryptoManager manager) throws Exception
  {
    if (!initialized)
    {
      synchronized (initializerLock)
      {
        if (SYSTEM_TRUST_STORE_VALIDATOR == null)
        {
          SYSTEM_TRUST_STORE_VALIDATOR = new ModuleCertValidator(manager.getSystemTrustStore());
        }

        if (USER_TRUST_STORE_VALIDATOR == null)
        {
          USER_TRUST_STORE_VALIDATOR = new ModuleCertValidator(manager.getUserTrustStore());
        }
      }

      initialized = true;
    }
  }

  /**
   * One trust store accepting the entry is enough. The system-store exception is dropped, so only
   * the user-store message is reported. JarEntry code signers are only filled in after the entry's
   * bytes have been read in full, so an unread entry fails as having no signers.
   */
  public static void validateCertChain(final JarEntry entry, boolean checkTPK) throws ValidationException
  {
    if (!initialized)
      throw new ValidationException("Validator not initialized");

    try
    {
      SYSTEM_TRUST_STORE_VALIDATOR.validateCertChain(entry.getCodeSigners(), entry.getName(), checkTPK);
    }
    catch (ValidationException e)
    {
      try
      {
        USER_TRUST_STORE_VALIDATOR.validateCertChain(entry.getCodeSigners(), entry.getName(), checkTPK);
      }
      catch (ValidationException e2)
      {
        throw new ValidationException("error validating certPath chain: " + e2.getLocalizedMessage());
      }
    }
  }

  private void validateCertChain(final CodeSigner[] codeSigners, final String name, final boolean checkTPK) throws ValidationException
  {
    if (codeSigners == null || codeSigners.length == 0)
      throw new ValidationException("error validating certPath chain: no code signers found");

    try
    {
      // An empty trust store is rejected here with a clear message, before PKIXParameters is built
      // from it.
      if (keyStore == null || keyStore.size() <= 0)
        throw new ValidationException("no certs in provided trust store");
    }
    catch (KeyStoreException e)
    {
      throw new ValidationException("no certs in provided trust store");
    }

    boolean validCertChain = false;
    boolean validCodeChain = false;
    // Any single signer whose chain validates passes the chain check. For example, if the first of
    // two signers fails and the second validates and passed checkTpk, both flags end up true when
    // checkTPK is set.
    for (final CodeSigner codeSigner : codeSigners)
    {
      CertificateEntry certificateEntry = verifiedCertMap.get(codeSigner.getSignerCertPath());
      if (certificateEntry == null)
      {
        certificateEntry = mapCertPath(codeSigner);
        verifiedCertMap.put(codeSigner.getSignerCertPath(), certificateEntry);
      }
      if (certificateEntry.isValidated())
      {
        validCertChain = true;
        if (certificateEntry.isTpkChecked() && checkTPK)
          validCodeChain = true;
      }
    }
    if (!validCertChain)
      throw new ValidationException("Valid certificate chain not found");
    // The integrity check is only enforced when SecurityConstants.canCheckTpk is true; otherwise
    // only the chain result counts.
    if (SecurityConstants.canCheckTpk())
    {
      if (checkTPK && !validCodeChain)
        throw new ValidationException(name + " failed integrity check");
    }
  }

  /**
   * Never throws: every failure ends as an entry with validated false, and that entry is then
   * cached by the caller.
   */
  private CertificateEntry mapCertPath(final CodeSigner certPathChecker)
  {
    final CertPath certPath = certPathChecker.getSignerCertPath();
    final List<? extends Certificate> certificates = certPath.getCertificates();
    final Timestamp timestamp = certPathChecker.getTimestamp();
    boolean validatedEntry = false;
    // The signer's own certificate is the first in the path, and it is the one whose validity
    // dates and checkTpk result are checked.
    final X509Certificate signerCertificate = (X509Certificate) certificates.get(0);
    try
    {
      // When a timestamp is present, the PKIX date is set to it, so a chain that has since expired
      // can still pass if it was valid when signed.
      validateCertChain(certificates, new NPKIXCertPathChecker(), timestamp);

      if (timestamp == null)
      {
        signerCertificate.checkValidity(new Date());
      }
      else
      {
        // check the validity of the code signer's certificate
        signerCertificate.checkValidity(timestamp.getTimestamp());

        // check the timestamp's certpath is valid
        final CertPath timestampCertPath = timestamp.getSignerCertPath();

        CertificateEntry certificateEntry;
        // Timestamp-authority paths share the cache with signer paths and are stored with
        // tpkChecked false.
        certificateEntry = verifiedCertMap.get(timestampCertPath);
        if (certificateEntry == null)
        {
          boolean tsaValidated;
          try
          {
            validateCertChain(timestampCertPath.getCertificates(), new NPKIXCertPathChecker(TIME_STAMPING_USAGE), timestamp);
            tsaValidated = true;
          }
          catch (Exception e)
          {
            tsaValidated = false;
          }
          certificateEntry = new CertificateEntry(timestampCertPath, false, tsaValidated);
          verifiedCertMap.put(timestampCertPath, certificateEntry);
        }

        // The empty message is never seen; the catch below only uses it to leave validatedEntry
        // false.
        if (!certificateEntry.isValidated())
          throw new ValidationException("");
      }

      validatedEntry = true;
    }
    catch (Exception e)
    {
      // skip this exception as the only thing we're interested in is if it validates or not
    }

    boolean checkedEntry = false;
    // checkTpk runs only for validated entries, so a cached tpkChecked value of true always comes
    // with validated true.
    if (validatedEntry && SecurityConstants.canCheckTpk())
    {
      try
      {
        SecurityConstants.checkTpk("", signerCertificate);
        checkedEntry = true;
      }
      catch (SecurityException ignore)
      {
      }
    }

    return new CertificateEntry(certPath, checkedEntry, validatedEntry);
  }

  private void validateCertChain(final List<? extends Certificate> certificates, final PKIXCertPathChecker pkixCertPathChecker, final Timestamp timestamp) throws ValidationException
  {
    try
    {
      // The path is rebuilt with the BC provider and checked against every trusted entry in
      // keyStore, with revocation checking off. Any failure becomes the same ValidationException,
      // and the cause is lost.
      final CertPath certPath = CertificateFactory.getInstance("X.509", "BC").generateCertPath(certificates);
      final CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX", "BC");
      final PKIXParameters pkixParams = new PKIXParameters(keyStore);
      pkixParams.addCertPathChecker(pkixCertPathChecker);
      pkixParams.setRevocationEnabled(false);
      if (timestamp != null)
        pkixParams.setDate(timestamp.getTimestamp());
      certPathValidator.validate(certPath, pkixParams);
    }
    catch (Exception e)
    {
      throw new ValidationException("Could not validate cert chain");
    }
  }

  /**
   * Reverse-only checker: PKIX calls check once per certificate, from the one issued by the trust
   * anchor down to the signer.
   */
  static class NPKIXCertPathChecker extends PKIXCertPathChecker
  {
    private final String validExtendedKeyUsage;

    public NPKIXCertPathChecker()
    {
      validExtendedKeyUsage = CODE_SIGNING_USAGE;
    }

    public NPKIXCertPathChecker(String timestampKeyUsage)
    {
      validExtendedKeyUsage = timestampKeyUsage;
    }

    /**
     * There is no per-path state, so there is nothing to reset.
     */
    @Override
    public void init(boolean forward) throws CertPathValidatorException
    {

    }

    @Override
    public boolean isForwardCheckingSupported()
    {
      return false;
    }

    @Override
    public Set<String> getSupportedExtensions()
    {
      return SUPPORTED_EXTENSIONS;
    }

    /**
     * If the extension is absent, nothing happens. If it is present but not critical, it is always
     * resolved. If it is critical, it is resolved only when it lists the required usage. For
     * example, a critical extension listing only TIME_STAMPING_USAGE on a code-signing certificate
     * stays unresolved, so the path is rejected. A thrown exception leaves the extension
     * unresolved too.
     */
    @Override
    public void check(final Certificate cert, final Collection<String> unresolvedCritExts) throws CertPathValidatorException
    {
      try
      {
        final X509Certificate x509cert = (X509Certificate) cert;
        if (x509cert.getExtensionValue(EXTENDED_KEY_USAGE) != null)
        {
          if (x509cert.getCriticalExtensionOIDs().contains(EXTENDED_KEY_USAGE))
          {
            // if the usage matches the expected one the extension is resolved,
            // otherwise it stays unresolved and the path validation fails
            if (x509cert.getExtendedKeyUsage().contains(validExtendedKeyUsage))
              unresolvedCritExts.remove(EXTENDED_KEY_USAGE);
          }
          else
          {
            unresolvedCritExts.remove(EXTENDED_KEY_USAGE);
          }
        }
      }
      catch (Exception ignore)
      {
      }
    }
  }

  /**
   * Immutable cache value; certPath is kept alongside the flags but is not read in this class.
   */
  private static class CertificateEntry
  {
    private final CertPath certPath;

    private final boolean tpkChecked;

    private final boolean validated;

    public CertificateEntry(CertPath certPath, boolean tpkChecked, boolean validated)
    {
      this.certPath = certPath;
      this.tpkChecked = tpkChecked;
      this.validated = validated;
    }

    public CertPath getCertPath()
    {
      return certPath;
    }

    public boolean isTpkChecked()
    {
      return tpkChecked;
    }

    public boolean isValidated()
    {
      return validated;
    }
  }
}
