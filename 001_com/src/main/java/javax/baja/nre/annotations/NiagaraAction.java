package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an action slot, whose declaration is written out in the
 * class body. Used inside {@link NiagaraActions}. Documentation only:
 * kept in class files, no effect at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NiagaraAction
{
  /**
   * The slot name.
   */
  String name();
}
