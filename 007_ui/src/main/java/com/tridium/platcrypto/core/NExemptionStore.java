package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.ICoreExemptionStore;

/**
 * NExemptionStore hands out the host exemptions of a core crypto manager.
 */
public class NExemptionStore
  implements ICoreExemptionStore
{
  /**
   * The exemptions of the core store.
   */
  public NExemptionStore(ICoreExemptionStore store)
  {
    // Every call passes straight to the wrapped store. This class keeps no copy, so a change made
    // through either one shows through the other at once.
    this.store = store;
  }

  /** The exemption of the host, or null. */
  public NHostExemption getExemption(String host)
    throws Exception
  {
    return store.getExemption(host);
  }

  /** Store the exemption of its host. */
  public void setExemption(NHostExemption exemption)
    throws Exception
  {
    store.setExemption(exemption);
  }

  /** All the exemptions. */
  public NHostExemption[] getExemptions()
    throws Exception
  {
    return store.getExemptions();
  }

  private final ICoreExemptionStore store;
}
