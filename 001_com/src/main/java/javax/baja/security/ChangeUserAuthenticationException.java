package javax.baja.security;

/**
  * This exception is thrown if the user chooses to change users
  * during the gathering credentials dialog.
  */
public class ChangeUserAuthenticationException
  extends AuthenticationException
{
  /**
   * Fixed so serialized instances stay compatible.
   */
  private static final long serialVersionUID = -6735430607457706436L;

  /**
   * Construct the exception.
   */
  public ChangeUserAuthenticationException(AuthenticationRealm realm)
  {
    // The realm is passed to the base exception.
    super(realm);
  }

}
