/*
 * Base checked exception for SAML processing that carries a detailed message and an optional
 * cause, and maps to a localized generic message looked up by key, which each subclass replaces
 * with its own more specific key.
 */
package com.tridium.saml;

import javax.baja.util.Lexicon;

public class SAMLException extends Exception {

    /**
     * Instantiation
     */
    public SAMLException(String message) {
        super(message);
    }



    /**
     * Instantiation
     */
    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }



    /**
     * Get generic error message
     */
    public String getGenericErrorMessage() {
        Lexicon lex = Lexicon.make(SAMLException.class);
        return lex.get(GENERIC_ERROR_MSG);
    }



    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 2001107086009064156L;

    /**
     * Generic error message key
     */
    private static final String GENERIC_ERROR_MSG = "saml.exception.message.generic";

}
