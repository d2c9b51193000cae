package javax.baja.security;

/**
  * This exception is thrown if the user cancels at one of
  * the gathering credentials dialogs.
  */
public class CancelledAuthenticationException
  extends AuthenticationException
{
  /**
   * Fixed for serialization compatibility.
   */
  private static final long serialVersionUID = 4624159369644282024L;

}
