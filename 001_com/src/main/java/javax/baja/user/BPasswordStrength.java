package javax.baja.user;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.BajaException;
import javax.baja.sys.Localizable;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * BPasswordStrength configures password policies by
 * specifying the minimum number of character classes that
 * must be included in a password, as well as setting a minimum length.<p>
 * The following character classes can be used:
 * <ul>
 *   <li> Uppercase
 *   <li> Lowercase
 *   <li> Digit
 *   <li> Special (non-alphanumeric)
 * </ul>
 * For example, setting upper, lower, and digit case to 1,
 * and length to 8, forces a password to contain at least
 * 8 characters, 1 uppercase letter, 1 lowercase letter, and 1 digit.
 *
 */
public class BPasswordStrength extends BStruct
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*
   The minimum length a password must be.
   */
  @SuppressWarnings("hiding")
  public static final Property minimumLength = newProperty(0, 10, BFacets.make("min", 0));

  /**
   * Get the minimum length a password must be.
   */
  public int getMinimumLength()
  {
    return getInt(minimumLength);
  }

  /**
   * Set the minimum length a password must be.
   */
  public void setMinimumLength(int length)
  {
    setInt(minimumLength, length, null);
  }


////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*
   The minimum number of lower case letters a password must have.
   */
  @SuppressWarnings("hiding")
  public static final Property minimumLowerCase = newProperty(0, 1, BFacets.make("min", 0));

  /**
   * Get the minimum number of lower case letters a password must have.
   */
  public int getMinimumLowerCase()
  {
    return getInt(minimumLowerCase);
  }

  /**
   * Set the minimum number of lower case letters a password must have.
   */
  public void setMinimumLowerCase(int length)
  {
    setInt(minimumLowerCase, length, null);
  }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*
   The minimum number of upper case letters a password must have.
   */
  @SuppressWarnings("hiding")
  public static final Property minimumUpperCase = newProperty(0, 1, BFacets.make("min", 0));

  /**
   * Get the minimum number of upper case letters a password must have.
   */
  public int getMinimumUpperCase()
  {
    return getInt(minimumUpperCase);
  }

  /**
   * Set the minimum number of upper case letters a password must have.
   */
  public void setMinimumUpperCase(int length)
  {
    setInt(minimumUpperCase, length, null);
  }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*
   The minimum number of digits a password must have.
   */
  @SuppressWarnings("hiding")
  public static final Property minimumDigits = newProperty(0, 1, BFacets.make("min", 0));

  /**
   * Get the minimum number of digits a password must have.
   */
  public int getMinimumDigits()
  {
    return getInt(minimumDigits);
  }

  /**
   * Set the minimum number of digits a password must have.
   */
  public void setMinimumDigits(int length)
  {
    setInt(minimumDigits, length, null);
  }

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*
   The minimum number of special characters a password must have.
   */
  @SuppressWarnings("hiding")
  public static final Property minimumSpecial = newProperty(0, 0, BFacets.make("min", 0));

  /**
   * Get the minimum number of special characters a password must have.
   */
  public int getMinimumSpecial()
  {
    return getInt(minimumSpecial);
  }

  /**
   * Set the minimum number of special characters a password must have.
   */
  public void setMinimumSpecial(int length)
  {
    setInt(minimumSpecial, length, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);

  private static Lexicon lex = Lexicon.make("baja");

////////////////////////////////////////////////////////////////
// Instances
////////////////////////////////////////////////////////////////

  /**
   * A default password strength (10char,1upper,1lower,1digit).
   */
  public static final BPasswordStrength DEFAULT = new BPasswordStrength();

  /**
   * A strong password (10char,1upper,1lower,1digit,0special).
   */
  public static final BPasswordStrength STRONG = new BPasswordStrength(10, 1, 1, 1, 0);

  /**
   * No password strength (0char,0upper,0lower,0digit,0special).
   */
  public static final BPasswordStrength OFF = new BPasswordStrength(0, 0, 0, 0, 0);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BPasswordStrength()
  {
  }


  public BPasswordStrength(int length, int lower, int upper, int digits, int special)
  {
    // Arguments are in the order length, lower, upper, digits, special, which differs from the
    // getter order used in the checks.
    setMinimumLength(length);
    setMinimumLowerCase(lower);
    setMinimumUpperCase(upper);
    setMinimumDigits(digits);
    setMinimumSpecial(special);
  }

////////////////////////////////////////////////////////////////
// Verification
////////////////////////////////////////////////////////////////


  /**
   * Does the given candidate password meet the minimum strength requirements?
   *
   * If not, a localizable error message listing the requirements
   * is passed to the provided consumer, if any.
   */
  public boolean isPasswordValid(char[] candidate, Consumer<Localizable> errors)
  {
    // A no-op consumer lets the rest of the method report errors without null checks.
    if (errors == null)
    {
      errors = localizable ->
      {
        /*do nothing*/
      };
    }

    int lower = 0;
    int upper = 0;
    int digit = 0;
    int special = 0;
    int length = candidate.length;
    // Each character falls into exactly one class: letters count as upper or lower, other
    // characters as digit or special. Example: "Ab1!" gives upper 1, lower 1, digit 1, special 1.
    for (int i = length - 1; i >= 0; --i)
    {
      char c = candidate[i];
      if (Character.isLetter(c))
      {
        // A letter that is not upper case, including caseless letters, counts as lower case.
        if (Character.isUpperCase(c))
        {
          upper++;
        }
        else
        {
          lower++;
        }
      }
      else
      {
        if (Character.isDigit(c))
        {
          digit++;
        }
        else
        {
          // Whitespace and anything else that is not a letter or digit counts as special.
          special++;
        }
      }
    }

    // All minimums must be met; failing any one rejects the password.
    if ((length < getMinimumLength()) ||
      (digit < getMinimumDigits()) ||
      (lower < getMinimumLowerCase()) ||
      (upper < getMinimumUpperCase()) ||
      (special < getMinimumSpecial()))
    {

      // The message lists every nonzero requirement, not only the ones that failed.
      final List list = new ArrayList();
      list.add(LexiconText.toLocalizable("baja", "user.password.notStrong"));
      if (getMinimumLength() > 0)
      {
        list.add(LexiconText.toLocalizable("baja", "user.password.notLongEnough",
          getMinimumLength()));
      }
      if (getMinimumDigits() > 0)
      {
        list.add(LexiconText.toLocalizable("baja", "user.password.notEnoughDigits",
          getMinimumDigits()));
      }
      if (getMinimumLowerCase() > 0)
      {
        list.add(LexiconText.toLocalizable("baja", "user.password.notEnoughLowerCase",
          getMinimumLowerCase()));
      }
      if (getMinimumUpperCase() > 0)
      {
        list.add(LexiconText.toLocalizable("baja", "user.password.notEnoughUpperCase",
          getMinimumUpperCase()));
      }
      if (getMinimumSpecial() > 0)
      {
        list.add(LexiconText.toLocalizable("baja", "user.password.notEnoughSpecial",
          getMinimumSpecial()));
      }

      // Items are joined with a newline and dash so each requirement shows as its own line.
      errors.accept(Localizable.concatenate("\n- ", list));
      return false;
    }

    return true;

  }


  /**
   * If the provided String is not strong enough
   * a BajaException will be thrown.
   *
   */
  public void isPasswordValid(String candidate)
    throws Exception
  {
    AtomicReference<Localizable> errors = new AtomicReference<>();
    // The consumer captures the single message produced on failure so it can be thrown below.
    if (!isPasswordValid(candidate.toCharArray(), errors::set))
    {
      // A rejected password always sets the message first, so errors.get() is not null here.
      throw new BajaException(errors.get().toString(null));
    }
  }

}
