package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPermissions are bit masks used to represent
 * a user's access rights to a resource. 
 *
 */
public final class BPermissions extends BSimple
{  

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////
               
  /**
   * Factory to get permission based on flags.
   */
  public static BPermissions make(int flags)
  {   
    // Implied rights are added before the cache lookup: a grant of ADMIN_WRITE (0x20) gives a mask
    // of 0x33, with operator read and write and admin read.
    if ((flags & OPERATOR_WRITE) != 0) flags |= OPERATOR_READ;
    if ((flags & ADMIN_READ) != 0) flags |= OPERATOR_READ;
    if ((flags & ADMIN_WRITE) != 0) flags |= OPERATOR_READ | OPERATOR_WRITE | ADMIN_READ;
    if ((flags & ADMIN_INVOKE) != 0) flags |= OPERATOR_INVOKE;
    
    // All instances come from this cache, one per mask, which is why equals and hashCode can rely
    // on identity.
    synchronized(cache)
    {
      BPermissions p = (BPermissions)cache.get(flags);
      if (p != null) return p;
      p = new BPermissions(flags);
      cache.put(flags, p);
      return p;
    }                       
  }

  /**
   * Combine this permission with the OR boolean operator.
   */
  public BPermissions or(BPermissions p)
  {
    return make(mask | p.mask);
  }

  /**
   * Combine this permission with the AND boolean operator.
   */
  public BPermissions and(BPermissions p)
  {
    return make(mask & p.mask);
  }

  /**
   * Parse a permissions string
   */
  public static BPermissions make(String s)
    throws IOException 
  {
    return (BPermissions)DEFAULT.decodeFromString(s);
  }
  
  /**
   * Private constructor.
   */
  private BPermissions(int mask)
  {
    this.mask = mask;
  } 

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  static IntHashMap cache = new IntHashMap();

  public final static int OPERATOR_READ   = 0x1;
  public final static int OPERATOR_WRITE  = 0x2;
  public final static int OPERATOR_INVOKE = 0x4;
  
  public final static int ADMIN_READ     = 0x10;
  public final static int ADMIN_WRITE    = 0x20;
  public final static int ADMIN_INVOKE   = 0x40;

//////////////////////////////////////////////////////////////////////////
// Predefined Permissions
//////////////////////////////////////////////////////////////////////////
  
  public final static BPermissions operatorRead   = make(OPERATOR_READ);
  public final static BPermissions operatorWrite  = make(OPERATOR_WRITE);
  public final static BPermissions operatorInvoke = make(OPERATOR_INVOKE);

  public final static BPermissions adminRead      = make(ADMIN_READ);
  public final static BPermissions adminWrite     = make(ADMIN_WRITE);
  public final static BPermissions adminInvoke    = make(ADMIN_INVOKE);
  
  public final static BPermissions all            = make(ADMIN_READ | ADMIN_WRITE | ADMIN_INVOKE | 
                                                         OPERATOR_READ | OPERATOR_WRITE | OPERATOR_INVOKE);

  public final static BPermissions none           = make(0);   
  public final static BPermissions DEFAULT        = none;

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////
          
  /**
   * Get the permissions as an integer.
   */
  public int getMask() { return mask; }   

  /**
   * Check if this permission has the specified flag.
   */
  public boolean has(int x)
  {
    // True only when every bit in x is set; has(0) is always true.
    return (mask & x) == x;
  }

  /**
   * Check if this permission has the specified set of permissions.
   */
  public boolean has(BPermissions p)
  {
    return (mask & p.mask) == p.mask;
  }
  
  /**
   * Check if this permission has the operator read privilege.
   */
  public boolean hasOperatorRead()    { return (mask & OPERATOR_READ) != 0; }

  /**
   * Check if this permission has the operator write privilege.
   */
  public boolean hasOperatorWrite()   { return (mask & OPERATOR_WRITE) != 0; }

  /**
   * Check if this permission has the operator invoke privilege.
   */
  public boolean hasOperatorInvoke()  { return (mask & OPERATOR_INVOKE) != 0; }
  
  /**
   * Check if this permission has the admin read privilege.
   */
  public boolean hasAdminRead()       { return (mask & ADMIN_READ) != 0; }

  /**
   * Check if this permission has the admin write privilege.
   */
  public boolean hasAdminWrite()      { return (mask & ADMIN_WRITE) != 0; }

  /**
   * Check if this permission has the admin invoke privilege.
   */
  public boolean hasAdminInvoke()     { return (mask & ADMIN_INVOKE) != 0; }

//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////

  public int hashCode() 
  { 
    // Consistent with the identity equals, since make returns the same instance for equal masks.
    return System.identityHashCode(this); 
  }

  public boolean equals(Object that) 
  { 
    return that == this; 
  }    

//////////////////////////////////////////////////////////////////////////
// Encoding
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }      
  public String toString(Context cx) { return encodeToString(); }
  public final void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString());  }
  public final BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }  
  public String encodeToString()
  {
    // The string is cached; instances do not change, so computing it once is enough.
    if (encoded != null) return encoded;
    StringBuffer b = new StringBuffer();
    if (hasOperatorRead()) b.append('r');
    if (hasOperatorWrite()) b.append('w');
    if (hasOperatorInvoke()) b.append('i');
    if (hasAdminRead()) b.append('R');
    if (hasAdminWrite()) b.append('W');
    if (hasAdminInvoke()) b.append('I');
    encoded = b.toString();
    return encoded;
  }
  
  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      int flags = 0;
      // Unknown characters are ignored, so an empty string or one with no recognised letters
      // yields none.
      for (int i=0; i<s.length(); i++)
      {
        switch(s.charAt(i))
        {
          case 'r': flags |= BPermissions.OPERATOR_READ; break;
          case 'w': flags |= BPermissions.OPERATOR_WRITE; break;
          case 'i': flags |= BPermissions.OPERATOR_INVOKE; break;
          case 'R': flags |= BPermissions.ADMIN_READ; break;
          case 'W': flags |= BPermissions.ADMIN_WRITE; break;
          case 'I': flags |= BPermissions.ADMIN_INVOKE; break;
        }
      }
      // Going through make adds the implied rights, so "W" decodes to the same instance as "rwRW".
      return make(flags);
    }
    catch (IllegalNameException e) { throw e; }
    catch (Exception e) { throw new IOException("Invalid BPermissions: " + s); }
  }
  
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private int mask;
  private String encoded;
  
  public static final Type TYPE = Sys.loadType(BPermissions.class);

}
