package javax.baja.web;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BClientEnvironments holds the client environments of the web service,
 * such as {@code BMobileClientEnvironment}, as its properties.
 */
@NiagaraType
public class BClientEnvironments
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  /**
   * No frozen slots are declared, so each environment it holds is a dynamic property.
   */
  public static final Type TYPE = Sys.loadType(BClientEnvironments.class);
}
