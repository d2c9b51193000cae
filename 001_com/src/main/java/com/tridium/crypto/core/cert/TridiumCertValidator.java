package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.nre.security.SecurityConstants;

import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

/**
 * Validates the signers of a signed jar entry: at least one signer's
 * certificate chain must lead to a certificate of the crypto manager's
 * system trust store or of its user trust store.
 */
public final class TridiumCertValidator
{
  private TridiumCertValidator() {}

  ////////////////////////////////////////////////////////////////
  // Validation
  ////////////////////////////////////////////////////////////////

  /**
   * Check the signer chains of a jar entry whose content has been read
   * (the jar only knows an entry's signers after that). A chain is valid
   * when it validates (PKIX, without revocation) against the system
   * trust store or the user trust store, each certificate with a
   * critical extended key usage allowing code signing. A timestamped
   * signature is checked as of its timestamp, whose own chain must
   * validate the same way for time stamping. When checkTpk is set and
   * the platform can check the third-party key, the signer's
   * certificate must pass that check too.
   *
   * @throws ValidationException if the entry is unsigned or no signer passes
   */
  public static void validateCertChain(ICoreCryptoManager manager, JarEntry entry, boolean checkTpk)
    throws ValidationException
  {
    // A jar entry reports its signers only after its content has been read to the end; before that
    // this is null.
    CodeSigner[] signers = entry.getCodeSigners();
    if (signers == null || signers.length == 0)
      throw new ValidationException(entry.getName() + ": no code signers found");

    KeyStore[] trustStores;
    try
    {
      // Both stores are loaded before any signer is checked; failing to read either one ends
      // validation.
      trustStores = new KeyStore[] { manager.getSystemTrustStore().getKeyStore(),
                                     manager.getUserTrustStore().getKeyStore() };
    }
    catch (Exception e)
    {
      throw new ValidationException("trust stores not available: " + e);
    }

    Set<CodeSigner> validated;
    // WeakHashMap is not thread-safe, so the lookup is locked; the per-manager set is concurrent
    // and is used outside the lock. Weak keys let a dropped manager's cache go.
    synchronized (VALIDATED)
    {
      validated = VALIDATED.computeIfAbsent(manager, m -> ConcurrentHashMap.newKeySet());
    }

    for (CodeSigner signer : signers)
    {
      // A signer that passed once is not validated again for this manager, and nothing here
      // removes it.
      if (!validated.contains(signer))
      {
        if (!isValid(signer, trustStores)) continue;
        validated.add(signer);
      }

      // With the third-party key check off or unavailable, the first valid signer decides.
      if (!checkTpk || !SecurityConstants.canCheckTpk()) return;
      try
      {
        // Only the signer's own certificate, the first in its path, is checked. A failure moves on
        // to the next signer; the signer stays in the cache.
        SecurityConstants.checkTpk(entry.getName(), (X509Certificate)signer.getSignerCertPath().getCertificates().get(0));
        return;
      }
      catch (SecurityException e)
      {
        // this signer fails the integrity check, try the next one
      }
    }
    throw new ValidationException(entry.getName() + ": no valid certificate chain found");
  }

  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////

  private static boolean isValid(CodeSigner signer, KeyStore[] trustStores)
  {
    Timestamp timestamp = signer.getTimestamp();
    // A timestamp whose own chain fails makes the signer invalid; it is not retried as of the
    // current time.
    if (timestamp != null &&
        !validates(timestamp.getSignerCertPath(), TIME_STAMPING_USAGE, timestamp, trustStores))
      return false;
    return validates(signer.getSignerCertPath(), CODE_SIGNING_USAGE, timestamp, trustStores);
  }

  /**
   * True if the path validates against one of the stores, as of the
   * timestamp when there is one, else as of now.
   */
  private static boolean validates(CertPath path, String usage, Timestamp timestamp, KeyStore[] trustStores)
  {
    for (KeyStore store : trustStores)
    {
      try
      {
        // PKIXParameters throws for a store without trusted certificates, which counts as not
        // validating against that store.
        PKIXParameters params = new PKIXParameters(store);
        params.setRevocationEnabled(false);
        params.addCertPathChecker(new UsageChecker(usage));
        // Validating as of the timestamp keeps a signature made while its certificates were valid
        // acceptable after they expire.
        if (timestamp != null) params.setDate(timestamp.getTimestamp());
        CertPathValidator.getInstance("PKIX").validate(path, params);
        return true;
      }
      catch (Exception e)
      {
        // not valid against this store (an empty store cannot make parameters either)
      }
    }
    return false;
  }

  /**
   * Resolves a critical extended key usage extension that allows the
   * given usage; any other critical one stays unresolved and fails the path.
   */
  private static final class UsageChecker
    extends PKIXCertPathChecker
  {
    UsageChecker(String usage)
    {
      this.usage = usage;
    }

    public void init(boolean forward)
    {
    }

    public boolean isForwardCheckingSupported()
    {
      return true;
    }

    public Set<String> getSupportedExtensions()
    {
      return Collections.singleton(EXTENDED_KEY_USAGE);
    }

    public void check(Certificate cert, Collection<String> unresolvedCritExts)
      throws CertPathValidatorException
    {
      // Only a critical extended key usage is checked; a non-critical one is left to the
      // validator.
      if (!unresolvedCritExts.contains(EXTENDED_KEY_USAGE)) return;
      try
      {
        List<String> usages = ((X509Certificate)cert).getExtendedKeyUsage();
        // anyExtendedKeyUsage also satisfies the check. An extension left unresolved makes the
        // validator reject the path.
        if (usages != null && (usages.contains(usage) || usages.contains(ANY_USAGE)))
          unresolvedCritExts.remove(EXTENDED_KEY_USAGE);
      }
      catch (Exception e)
      {
        throw new CertPathValidatorException("unreadable extended key usage", e);
      }
    }

    private final String usage;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String EXTENDED_KEY_USAGE = "2.5.29.37";
  private static final String ANY_USAGE = "2.5.29.37.0";
  private static final String CODE_SIGNING_USAGE = "1.3.6.1.5.5.7.3.3";
  private static final String TIME_STAMPING_USAGE = "1.3.6.1.5.5.7.3.8";

  /** Signers already validated, per crypto manager. */
  private static final Map<ICoreCryptoManager, Set<CodeSigner>> VALIDATED = new WeakHashMap<>();
}
