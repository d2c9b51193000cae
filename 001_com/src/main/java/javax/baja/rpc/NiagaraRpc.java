package javax.baja.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * NiagaraRpc marks a public method that may be called as a remote
 * procedure; a method without it is never invoked remotely. The
 * annotation names the transports allowed, the permissions needed
 * on the target, any further protected targets, and whether the
 * transport must be secure.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NiagaraRpc
{
  /**
   * The permissions required on the target, in the string form of
   * permissions; "unrestricted" requires none.
   */
  String permissions();

  /**
   * The transports over which the method may be called.
   */
  Transport[] transports();

  /**
   * Further targets, each with the permissions it requires; none by
   * default.
   */
  Protected[] protectedTargets() default {};

  /**
   * Whether the call must arrive over a secure transport; false by
   * default.
   */
  boolean isSecure() default false;
}
