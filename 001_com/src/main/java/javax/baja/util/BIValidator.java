package javax.baja.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIValidator is a plug-in which checks values by its own rules.
 */
public interface BIValidator
  extends BInterface
{
  /**
   * Validate the object by this validator's rules.
   *
   * @throws CannotValidateException if the object is not valid.
   */
  void validate(BObject obj, Context context)
    throws CannotValidateException;

  /**
   * The type of this interface, loaded once when the interface is initialized.
   */
  Type TYPE = Sys.loadType(BIValidator.class);
}
