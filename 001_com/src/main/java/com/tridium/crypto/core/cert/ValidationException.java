package com.tridium.crypto.core.cert;

/**
 * Thrown when a certificate or the signer chain of a signed entry
 * fails validation.
 */
public class ValidationException
  extends Exception
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Make an exception with the given explanation.
   */
  public ValidationException(String message)
  {
    // No cause is kept, so the message must carry the reason, as with "trust stores not available:
    // " followed by the exception.
    super(message);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
