package com.tridium.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUnrestrictedFolder;

/**
 * A folder that removes itself from its parent once its last dynamic property has been removed.
 */
public class BTempUnrestrictedFolder
  extends BUnrestrictedFolder
{

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTempUnrestrictedFolder.class);

  //endregion Type

  @Override
  public void removed(Property property, BValue value, Context cx)
  {
    // Runs after each child removal and checks whether any dynamic properties remain.
    Property[] props = getDynamicPropertiesArray();
    // If there are no dynamic props, then remove unrestricted folder
    if (props == null || props.length < 1)
    {
      Property propInParent = getPropertyInParent();
      // Only a non-frozen (dynamic) slot can be removed
      if (propInParent != null && !propInParent.isFrozen())
      {
        BComplex parent = getParent();
        // Only a BComponent parent can remove the slot. Under any other parent the empty folder
        // stays.
        if (parent instanceof BComponent)
          ((BComponent) parent).remove(propInParent, null);
      }
    }
  }
}
