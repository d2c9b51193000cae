/*
 * Acts as a plain container component whose only behavior is choosing its icon: a value stored
 * under "icon" wins when it is a BIcon, and otherwise the shared standard folder icon is used.
 */
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Folder container component.
 *
 */
public class BFolder
  extends BComponent
{                       

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  /**
   * Use icon property if set, else the standard folder icon.
   */  
  public BIcon getIcon()
  {
    // A missing slot or a value of any other type falls back to the static folder icon instead of
    // failing.
    BValue value = get("icon");
    if (value instanceof BIcon) 
      return (BIcon)value;
    else                          
      return icon;
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFolder.class);

//////////////////////////////////////////////////////////////////
//Statics
//////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("folder.png");
    
}
