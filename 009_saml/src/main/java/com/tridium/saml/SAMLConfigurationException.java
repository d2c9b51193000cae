/*
 * Signals a SAML failure caused by setup, such as a missing user service, and supplies a localized
 * generic message that callers can show in place of the detailed one.
 */
package com.tridium.saml;

import javax.baja.util.Lexicon;

public class SAMLConfigurationException extends SAMLException {

    /**
     * Instantiation
     */
    public SAMLConfigurationException(String message) {
        super(message);
    }



    /**
     * Instantiation
     */
    public SAMLConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }



    /**
     * Get generic error message
     */
    public String getGenericErrorMessage() {
        // The key is looked up in the base class's lexicon, so it must be defined there alongside
        // the other generic keys.
        Lexicon lex = Lexicon.make(SAMLException.class);
        return lex.get(GENERIC_ERROR_MSG);
    }



    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 8103177681148970314L;

    /**
     * Generic error message key
     */
    private static final String GENERIC_ERROR_MSG = "saml.exception.message.generic.config";

}
