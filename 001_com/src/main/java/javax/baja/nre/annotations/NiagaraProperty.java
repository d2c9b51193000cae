package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a property slot, whose declaration is written out in the
 * class body. Used on a class or inside {@link NiagaraSlots} and
 * {@link NiagaraProperties}. Documentation only: kept in class files,
 * no effect at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NiagaraProperty
{
  /**
   * The slot name.
   */
  String name();

  /**
   * The value type, as a class name ("BString"), a primitive ("int")
   * or a type spec ("baja:Status").
   */
  String type();

  /**
   * The source expression of the default value, such as
   * "BStatus.disabled", or the literal text for a String or primitive.
   */
  String defaultValue();

  /**
   * The slot flags, a combination of the Flags constants.
   */
  int flags() default 0;

  /**
   * The slot facets.
   */
  Facet[] facets() default {};
}
