package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or interface as a type of the type system, whose
 * type declaration is written out in the class body. This annotation
 * only documents the declaration; it is kept in class files but has no
 * effect at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NiagaraType
{
  /**
   * The types this type is registered as an agent on, if any.
   */
  AgentOn[] agent() default {};
}
