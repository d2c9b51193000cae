package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the slots that a class declares, whose slot declarations are
 * written out in the class body. Documentation only: kept in class
 * files, no effect at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NiagaraSlots
{
  /**
   * The property slots, in declaration order.
   */
  NiagaraProperty[] properties() default {};
}
