package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NHostExemption;

/**
 * ICoreExemptionStore keeps the user's answers about servers whose
 * certificates are not trusted: one exemption per host.
 */
public interface ICoreExemptionStore
{
  /**
   * The exemption of the host, or null if the user has not been asked.
   */
  NHostExemption getExemption(String host)
    throws Exception;

  /**
   * Store the exemption of its host, replacing an earlier one.
   */
  void setExemption(NHostExemption exemption)
    throws Exception;

  /**
   * The stored exemptions.
   */
  NHostExemption[] getExemptions()
    throws Exception;
}
