/*
 * Marks SAML failures tied to a response and reports a generic localized message under a
 * response-specific key in the base class's lexicon, letting callers show that text while the
 * detail message and cause remain available.
 */
package com.tridium.saml;

import javax.baja.util.Lexicon;

public class SAMLResponseException extends SAMLException {

    /**
     * Instantiation
     */
    public SAMLResponseException(String message) {
        super(message);
    }



    /**
     * Instantiation
     */
    public SAMLResponseException(String message, Throwable cause) {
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
    private static final long serialVersionUID = -7234251949609000497L;

    /**
     * Generic error message key
     */
    private static final String GENERIC_ERROR_MSG = "saml.exception.message.generic.response";

}
