package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.io.File;

import javax.baja.security.crypto.ICryptoManager;

/**
 * IExtCryptoManager is a crypto manager that also gives the host exemptions, the security
 * providers, its folder and the core manager it works through.
 */
public interface IExtCryptoManager
  extends ICryptoManager
{
  /**
   * The user's answers about servers whose certificates are not trusted.
   */
  ICoreExemptionStore getExemptionStore()
    throws Exception;

  /**
   * The security providers.
   */
  IProviderInfo getProviderInfo()
    throws Exception;

  /**
   * The folder of the manager's files.
   */
  File getBaseDir();

  /**
   * The core manager of the stores.
   */
  ICoreCryptoManager getCoreCryptoManager();
}
