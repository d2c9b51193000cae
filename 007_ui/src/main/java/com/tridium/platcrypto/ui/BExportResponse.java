package com.tridium.platcrypto.ui;

import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BExportResponse is what the user chose in the export dialog: what to write, and with which
 * passwords.
 */
public class BExportResponse
  extends BStruct
{
////////////////////////////////////////////////////////////////
// Property "exportCert"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code exportCert} property: whether the certificate (chain) is written.
   */
  public static final Property exportCert = newProperty(0, true, null);

  /**
   * Get the {@code exportCert} property.
   */
  public boolean getExportCert() { return getBoolean(exportCert); }

  /**
   * Set the {@code exportCert} property.
   */
  public void setExportCert(boolean v) { setBoolean(exportCert, v, null); }

////////////////////////////////////////////////////////////////
// Property "exportPrivateKey"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code exportPrivateKey} property: whether the private key is written.
   */
  public static final Property exportPrivateKey = newProperty(0, false, null);

  /**
   * Get the {@code exportPrivateKey} property.
   */
  public boolean getExportPrivateKey() { return getBoolean(exportPrivateKey); }

  /**
   * Set the {@code exportPrivateKey} property.
   */
  public void setExportPrivateKey(boolean v) { setBoolean(exportPrivateKey, v, null); }

////////////////////////////////////////////////////////////////
// Property "encryptPrivateKey"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code encryptPrivateKey} property: whether the private key is written encrypted.
   */
  public static final Property encryptPrivateKey = newProperty(0, true, null);

  /**
   * Get the {@code encryptPrivateKey} property.
   */
  public boolean getEncryptPrivateKey() { return getBoolean(encryptPrivateKey); }

  /**
   * Set the {@code encryptPrivateKey} property.
   */
  public void setEncryptPrivateKey(boolean v) { setBoolean(encryptPrivateKey, v, null); }

////////////////////////////////////////////////////////////////
// Property "reusePassword"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code reusePassword} property: whether the key is encrypted with the password that opens it in the key store.
   */
  public static final Property reusePassword = newProperty(0, false, null);

  /**
   * Get the {@code reusePassword} property.
   */
  public boolean getReusePassword() { return getBoolean(reusePassword); }

  /**
   * Set the {@code reusePassword} property.
   */
  public void setReusePassword(boolean v) { setBoolean(reusePassword, v, null); }

////////////////////////////////////////////////////////////////
// Property "privateKeyPassword"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code privateKeyPassword} property: the password that opens the key in the key store.
   */
  public static final Property privateKeyPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code privateKeyPassword} property.
   */
  public BPassword getPrivateKeyPassword() { return (BPassword)get(privateKeyPassword); }

  /**
   * Set the {@code privateKeyPassword} property.
   */
  public void setPrivateKeyPassword(BPassword v) { set(privateKeyPassword, v, null); }

////////////////////////////////////////////////////////////////
// Property "privateKeySavedPassword"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code privateKeySavedPassword} property: the password the key is encrypted with in the file.
   */
  public static final Property privateKeySavedPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code privateKeySavedPassword} property.
   */
  public BPassword getPrivateKeySavedPassword() { return (BPassword)get(privateKeySavedPassword); }

  /**
   * Set the {@code privateKeySavedPassword} property.
   */
  public void setPrivateKeySavedPassword(BPassword v) { set(privateKeySavedPassword, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * The defaults describe an export of the certificate only: the private key is left out. If the
   * key is included, it is written encrypted by default, with a password given apart from the key
   * store's. Going by the properties' meanings, privateKeySavedPassword matters only when the key
   * is written encrypted and reusePassword is false. privateKeyPassword is the password that opens
   * the key in the key store. Both passwords start as BPassword.DEFAULT.
   */
  public static final Type TYPE = Sys.loadType(BExportResponse.class);
}
