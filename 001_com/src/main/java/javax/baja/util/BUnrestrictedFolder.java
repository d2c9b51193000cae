/*
 * Declares a folder subtype that adds no members of its own beyond registering its type with the
 * framework's type system.
 */
package javax.baja.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BFolder subtype.
 *
 */
public class BUnrestrictedFolder extends BFolder
{

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnrestrictedFolder.class);
  
}
