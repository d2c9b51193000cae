package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryMode;
import javax.baja.category.BCategoryService;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIUnlinkable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BPermissionsMap represents the collection of all permissions
  * granted by a user.  Each category may have an associated set
  * of BPermissions which is represented as a map.
  *
  * @see BPermissions
  * @see BCategory
  */
public final class BPermissionsMap extends BSimple implements BIUnlinkable
{
  /**
   * The KEY which grants all privileges
   */
  public static final BPermissionsMap SUPER_USER = new BPermissionsMap(new BPermissions[0], "super");

  /**
   * The DEFAULT key which grants no privileges
   */
  public static final BPermissionsMap DEFAULT = new BPermissionsMap(new BPermissions[0], "");

  /**
   * Construct from an unmodified array of BPermissions[]
   */
  public static BPermissionsMap make(BPermissions[] p)
  {
    // Index 0 is never read as a category, so an array of length 0 or 1 holds no permissions and
    // collapses to the shared DEFAULT instance.
    if (p.length <= 1) return DEFAULT;
    // The caller's array is cloned so later changes to it cannot alter an interned map.
    BPermissions[] clone = (BPermissions[])p.clone();
    return (BPermissionsMap)new BPermissionsMap(clone, null).intern();
  }

  /**
   * Return logical or of this and another permissions map.
   */
  public BPermissionsMap or(BPermissionsMap other)
  {
    // Super user absorbs any or, so the result is SUPER_USER without building an array.
    if (isSuperUser() || other.isSuperUser()) return SUPER_USER;

    // The result spans the longer map; slots past the shorter one count as none, so a category
    // held by only one side survives the or.
    BPermissions[] bits = new BPermissions[Math.max(permissions.length, other.permissions.length)];
    for(int i=0; i<bits.length; ++i)
    {
      BPermissions a = i < permissions.length       ? permissions[i]       : BPermissions.none;
      BPermissions b = i < other.permissions.length ? other.permissions[i] : BPermissions.none;
      // Null slots mean no membership and are read as none so a.or(b) is never called on null.
      if (a == null) a = BPermissions.none;
      if (b == null) b = BPermissions.none;
      bits[i] = a.or(b);
    }
    return make(bits);
  }

  /**
   * Return logical and of this and another permissions map.
   */
  public BPermissionsMap and(BPermissionsMap other)
  {
    // Only two super users give SUPER_USER; one super user and one ordinary map give the ordinary
    // map's rights via the all substitution below.
    if (isSuperUser() && other.isSuperUser()) return SUPER_USER;

    BPermissions[] bits = new BPermissions[Math.max(permissions.length, other.permissions.length)];
    for(int i=0; i<bits.length; ++i)
    {
      BPermissions a = i < permissions.length       ? permissions[i]       : BPermissions.none;
      BPermissions b = i < other.permissions.length ? other.permissions[i] : BPermissions.none;

      // A super user's array is empty, so every index falls past its length; forcing all makes the
      // and return the other side's bits unchanged.
      if (isSuperUser())       a = BPermissions.all;
      if (other.isSuperUser()) b = BPermissions.all;
      if (a == null) a = BPermissions.none;
      if (b == null) b = BPermissions.none;
      bits[i] = a.and(b);
    }
    return make(bits);
  }

  /**
   * Private constructor
   */
  private BPermissionsMap(BPermissions[] permissions, String string)
  {
    // The array is kept without copying; make and decodeFromString pass arrays that nothing else
    // holds.
    this.permissions = permissions;
    this.string      = string;
  }

  /**
   * Check if this user is allowed all privileges.
   */
  public boolean isSuperUser() { return this == SUPER_USER; }

  /**
   * Return the total number of determined last category
   * for which there is an entry in the permissions array.
   */
  public int size()
  {
    // Computed once and cached; -1 marks not yet computed.
    if (size < 0)
    {
      int i = permissions.length-1;
      // The scan stops at index 1 rather than 0, so a map with no non-empty slot still reports
      // size 1 (or 0 when the array is empty).
      for(; i>0; --i)
        if (permissions[i] != null && permissions[i].getMask() != 0) break;
      size = i+1;
    }
    return size;
  }

  /**
   * Return the permissions for the indicated category.
   */
  public BPermissions getPermissions(int category)
  {
    // Category indexes start at 1; index 0 is rejected rather than looked up.
    if (category < 1)
      throw new IllegalArgumentException("Category index < 1");

    // super user
    if (this == SUPER_USER) return BPermissions.all;

    // user is not a member of category
    if (category >= permissions.length) return BPermissions.none;

    // look up permissions from array
    BPermissions p = permissions[category];
    if (p == null) return BPermissions.none;
    return p;
  }

  /**
   * Get the effective permissions for a given category mask.
   */
  public BPermissions getCategoryPermissions(BCategoryMask catMask)
  {
    // Super user bypasses the category mask entirely.
    if (this == SUPER_USER) return BPermissions.all;
    
    // determine mode of categories currently registered
    BCategoryService catService = null;
    // Without a running category service every category is treated as union mode below.
    try { catService = (BCategoryService)Sys.getService(BCategoryService.TYPE); }
    catch(ServiceNotFoundException e) {}
    catch(NotRunningException     e) {}

    // Iterate over each category in the mask to build up the permission
    int     andMask = 0xffffffff;
    int     orMask  = 0x00000000;
    boolean andSet  = false;
    boolean orSet   = false;

    int cat = 0;
    int max = Math.max(permissions.length, catMask.size() + 1);
    // Mask bits beyond this map's array are still examined; the user holds no permissions there.
    for(cat = 1; cat < max; ++cat)
    {
      if (!catMask.get(cat)) continue;

      // get the mode of the category (union or intersection)
      BCategoryMode mode = null;
      if (catService != null)
      {
        BCategory category = null;
        try { category = catService.getCategory(cat); }
        catch(NotRunningException e) {}
        // A category the service cannot supply is also treated as union mode.
        if (category != null) mode = category.getMode();
      }

      // handle user's permissions according to category mode
      BPermissions p = cat < permissions.length ? permissions[cat] : null;
      if (mode == null || mode == BCategoryMode.union)
      {
        if (p != null) { orSet=true; orMask |= p.getMask(); }
      }
      else
      {
        // In intersection mode, lacking any permissions for one masked category denies everything,
        // regardless of other categories.
        if (p == null) return BPermissions.none;
        andSet = true;
        andMask &= p.getMask();
      }
    }

    if (andSet)
    {
      // Union categories widen rights but intersection categories cap them. Example: union 0b110
      // with intersection 0b011 gives 0b010.
      if (orSet) return BPermissions.make(orMask & andMask);
      else return BPermissions.make(andMask);
    }
    else
    {
      // With no intersection category the result is the union alone, which is 0 when nothing
      // matched.
      return BPermissions.make(orMask);
    }
  }

  /**
   * Object Method Overrides
   */
  public int hashCode()
  {
    try
    {
      // Hash derives from the encoded string, so maps with equal encodings hash alike; -1 marks
      // not yet computed.
      if (hashCode == -1) hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      // Falls back to identity hash if encoding throws.
      return System.identityHashCode(this);
    }
  }
  public boolean equals(Object obj)
  {
    if (obj instanceof BPermissionsMap)
    {
      BPermissionsMap of = (BPermissionsMap)obj;
      // A super user equals only the super user, whatever bits the other map holds.
      if (   isSuperUser()) return of.isSuperUser();
      if (of.isSuperUser()) return isSuperUser();

      int max = Math.max(permissions.length, of.permissions.length);
      // Comparison goes through getPermissions, so a null slot, a missing slot and an explicit
      // none all compare equal.
      for(int i=1; i<max; ++i)
        if (!getPermissions(i).equals(of.getPermissions(i))) return false;
      return true;
    }
    else return false;
  }

  /**
   * Encode to output stream.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }
  
  /**
   * Decode from input stream
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    // Encoded lazily and cached; maps built by make start with null, while the constants and
    // decoded maps carry their string already.
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      for(int i=1; i<permissions.length; ++i)
      {
        BPermissions p = permissions[i];
        // Empty slots are omitted, so maps differing only in empty slots encode identically.
        // Example: slots 2 and 5 give "2=...;5=...".
        if (p == null || p.getMask() == 0) continue;
        if (s.length() > 0) s.append(';');
        s.append(i).append('=').append(p.encodeToString());
      }
      string = s.toString();
    }
    return string;
  }
  
  /**
   * Decode from string
   */
  public BObject decodeFromString(String s) throws IOException
  {
    // The special tokens map back to the singleton constants so isSuperUser's identity check keeps
    // working after a round trip.
    if (s.equals("super")) return SUPER_USER;
    if (s.equals(""))      return DEFAULT;

    BPermissions[] permissions = new BPermissions[8];
    String[]       tokens      = TextUtil.split(s, ';');
    for(int i=0; i<tokens.length; ++i)
    {
      String      token  = tokens[i];
      int         idx    = token.indexOf('=');
      // Each token must be "category=permissions"; a token without '=' or with a non-numeric
      // category throws.
      int         cat    = Integer.parseInt(token.substring(0, idx));
      BPermissions perms = BPermissions.make(token.substring(idx+1));
      if (cat >= permissions.length)
      {
        // Grows to at least cat+4 or double the length; for cat 20 on length 8 the new length is
        // 24.
        BPermissions[] tmp = new BPermissions[Math.max(cat+4, permissions.length*2)];
        System.arraycopy(permissions, 0, tmp, 0, permissions.length);
        permissions = tmp;
      }
      permissions[cat] = perms;
    }

    // The input string is cached as the encoding, so encodeToString returns it verbatim even if it
    // is not in canonical order.
    return (BPermissionsMap)new BPermissionsMap(permissions, s).intern();
  }

  /**
   * Return my type
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsMap.class);

////////////////////////////////////////////////////////////////
// Implementation State
////////////////////////////////////////////////////////////////

  private BPermissions[] permissions;
  private int size  = -1;
  private String string;

  private int hashCode = -1;

}
