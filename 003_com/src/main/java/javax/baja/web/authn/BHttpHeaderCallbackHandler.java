package javax.baja.web.authn;

import com.tridium.web.authn.BHttpCallbackHandler;

import java.util.Collections;
import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BHttpHeaderCallbackHandler provides callback functionality
 *  in cases where the callback contains HTTP header values.
 */
@NiagaraType
public abstract class BHttpHeaderCallbackHandler
  extends BHttpCallbackHandler
{
  /**
   * Subclasses that do not override this report this abstract class's TYPE.
   */
  @Override
  public Type getType() { return TYPE; }
  /**
   * Loaded once when the class initializes.
   */
  public static final Type TYPE = Sys.loadType(BHttpHeaderCallbackHandler.class);

  /**
   * Return the authInfo parameters; empty by default.
   */
  public Map<String, String> getAuthInfoParameters() { return Collections.emptyMap(); }
}
