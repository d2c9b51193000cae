package javax.baja.security;

import com.tridium.nre.security.PBEValidator;
import com.tridium.nre.security.SecretChars;

import javax.baja.io.BIContextEncodable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A validator for passwords.
 */
@NiagaraType
public interface BIPasswordValidator
  extends BIContextEncodable
{
  
  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BIPasswordValidator.class);
  
  /**
   * Check if the password is correct
   * @param candidatePassword a password
   * @return {@code true} if it is correct
   */
  default boolean validate(String candidatePassword)
  {
    // The string is wrapped as SecretChars and closed once validation returns, including when
    // validation throws.
    try (SecretChars sc = SecretChars.fromString(candidatePassword))
    {
      return validate(sc);
    }
  }
  
    /**
     * Check if the password is correct
     * @param candidatePassword a password
     * @return {@code true} if it is correct
     */
  boolean validate(SecretChars candidatePassword);
  
  static BIPasswordValidator fromPBEValidator(PBEValidator validator)
  {
    // The returned validator is whatever BPassword.make builds from the given PBEValidator.
    return BPassword.make(validator);
  }
  
}
