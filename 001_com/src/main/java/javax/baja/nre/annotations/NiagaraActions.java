package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares several action slots on a class. Documentation only: kept
 * in class files, no effect at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NiagaraActions
{
  /**
   * The action slots, in declaration order.
   */
  NiagaraAction[] value();
}
