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
    this.store = store;
  }

  public NHostExemption getExemption(String host)
    throws Exception
  {
    return store.getExemption(host);
  }

  public void setExemption(NHostExemption exemption)
    throws Exception
  {
    store.setExemption(exemption);
  }

  public NHostExemption[] getExemptions()
    throws Exception
  {
    return store.getExemptions();
  }

  private final ICoreExemptionStore store;
}
