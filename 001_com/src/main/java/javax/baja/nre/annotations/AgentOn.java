package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the types that a type is an agent on, as the agent member of
 * {@link NiagaraType}. Documentation only: kept in class files, no
 * effect at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface AgentOn
{
  /**
   * Type specs such as "module:Type".
   */
  String[] types();
}
