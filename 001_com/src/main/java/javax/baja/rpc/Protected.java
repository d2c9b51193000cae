package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Protected names a target that a remote procedure call works on,
 * and the permissions the caller needs on it; it is used inside
 * {@link NiagaraRpc#protectedTargets()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Protected
{
  /**
   * The ord of the protected target.
   */
  String ord();

  /**
   * The permissions required on the target, in the string form of
   * permissions ("unrestricted" for none).
   */
  String permissions();
}
