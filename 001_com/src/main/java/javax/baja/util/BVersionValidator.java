package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVersionValidator is used to validate that a BString
 * holds a valid Version. 
 *
 */
public final class BVersionValidator extends BObject
  implements BIValidator
{  

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVersionValidator.class);

  ////////////////////////////////////////////////////////////////
  // BIValidator Interface
  ////////////////////////////////////////////////////////////////    
  
  /**
   * Validate the object based on this validators specific rules.
   * 
   * @param obj object of a type compatible with this validator.
   * @throws CannotValidateException if an object cannot be validated.
   */
  public void validate(BObject obj, Context context) 
    throws CannotValidateException
  {
    String s = null;
    // Assigning s inside the call keeps the string for the error message; a non-BString or a bad
    // version both end in CannotValidateException, with s still null for a wrong type.
    try { new Version(s = ((BString)obj).getString()); }
    catch (Exception e) { throw new CannotValidateException(lex.getText("versionValidator.invalid", new Object[] { s })); }
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////   
  
  private final static Lexicon lex = Lexicon.make(BVersionValidator.class);
}
