package com.tridium.nre.security.policy;

/**
 * Thrown when the permissions requested in a module manifest are malformed: a missing element,
 * attribute or parameter, an unknown permission group type, or a permission class that cannot
 * be built.
 */
public class ParsingException
  extends Exception
{
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct with a message that names what is malformed.
   */
  public ParsingException(String message)
  {
    // The message names the element, attribute or class and the code source.
    super(message);
  }

  /**
   * Construct with a message and the failure that caused it.
   */
  public ParsingException(String message, Throwable cause)
  {
    // The cause keeps the reflective or constructor failure behind the message.
    super(message, cause);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 4630178590315462921L;
}
