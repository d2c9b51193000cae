package javax.baja.role;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractRole is the base class of role components. Role components
 * are used to name collections of BPermissions for assignment to a user.
 * <p>
 * BAbstractRole extends BComponent and implements BIRole. Roles are
 * ordered by their {@link BIRole#getRoleIdentifier() roleIdentifier}.
 *
 * @see BIRole
 * @see BRole
 *
 */
public abstract class BAbstractRole
    extends BComponent
    implements  BIRole, Comparable<BIRole>
{
  public static final Type TYPE = Sys.loadType(BAbstractRole.class);
  public Type getType() { return TYPE; }

  /**
   * Compare this object with another BIRole.
   * Return -1 if the two roles are not comparable.
   * Otherwise compare the role strings (assuming they are non-null).
   * 
   * @param b The role to which we are being compared.
   * 
   * @return a negative integer, zero, or a positive integer as this object 
   * is less than, equal to, or greater than the specified object. 
   */
  public int compareTo(final BIRole b) {    
    // A null argument, or a null identifier on either side, yields -1 whatever the order, so this
    // ordering is not symmetric and two roles with null identifiers never compare equal.
    if (b != null) {
      String astring = getRoleIdentifier();
      if (astring != null) {        
        String bstring = b.getRoleIdentifier();
        if (bstring != null) {
          // Plain String ordering is case-sensitive, so "Admin" sorts before "admin".
          return astring.compareTo(bstring);        
        }
      }        
    }
    return -1;
  }

}
