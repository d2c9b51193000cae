package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Transport allows a remote procedure call over one transport; it is
 * used inside {@link NiagaraRpc#transports()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Transport
{
  /**
   * The transport allowed.
   */
  TransportType type();
}
