package com.tridium.saml.authnScheme;

import com.tridium.saml.SAMLException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.w3c.dom.Document;

/**
 * Interface for an authentication scheme component that knows how to decrypt encrypted XML DOMs.
 */
@NiagaraType
public interface BISamlXmlDecrypter extends BInterface {
  /**
   * Decrypts the provided document.
   *
   * @param document The document to decrypt.
   * @return The decrypted document.
   * @throws SAMLException If an error occurs while decrypting the document.
   */
  Document decryptAssertion(Document document) throws SAMLException;

  /**
   * The type information for this interface.
   */
  Type TYPE = Sys.loadType(BISamlXmlDecrypter.class);
}
