/*
 * Leaf navigation node for one type of a module, created by BModuleTypesContainer with the type's
 * spec and the runtime profile of the part that declared it. Its ord extends the container's ord
 * with the type name, and it never has children. The icon and the spy page look at the type's info
 * and, for complex types, its frozen slots.
 */
package com.tridium.sys.module;

import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.NSlot;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BTypeNavNode represents a type defined in a Module.
 *
 */
public class BTypeNavNode
  extends BObject
  implements BINavNode
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////
  
  public BTypeNavNode(BModuleTypesContainer typesNode, BTypeSpec type, RuntimeProfile runtimeProfile)
  {
    this.typesNode = typesNode;
    this.type = type;
    this.runtimeProfile = runtimeProfile;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getNavDescription(Context cx)
  {
    return type.toString();
  }

  public String getNavDisplayName(Context cx)
  {
    return type.getTypeName();
  }

  public RuntimeProfile getRuntimeProfile()
  {
    return runtimeProfile;
  }

  public BIcon getNavIcon()
  {
    // Checked in this order, so a type reported as an interface gets the interface icon even if it
    // is also reported as abstract.
    if(type.getTypeInfo().isInterface())
    {
      // if we are an interface use interface icon
      return BIcon.std("shapes/rectGray.png");
    }
    else if(type.getTypeInfo().isAbstract())
    {
      // if we are abstract use diamond icon
      return BIcon.std("shapes/diamondGray.png");
    }

    // if we are concrete use square icon
    return BIcon.std("shapes/squareGray.png");
  }

  public String getNavName()
  {
    return type.getTypeName();
  }

  public BOrd getNavOrd()
  {
    return BOrd.make(typesNode.getNavOrd().toString() + "/" + type.getTypeName());
  }
  
  public BINavNode getNavParent()
  {
    return typesNode;
  }
  
  public boolean hasNavChildren()
  {
    return false;
  }

  public BINavNode resolveNavChild(String name)
  {
    // There are never children, so every name fails to resolve.
    throw new UnresolvedException();
  }

  /**
   * Return a specific child by name - there may not be any.
   */
  public BINavNode getNavChild(String name)
  {
    return null;
  }

  /**
   * Return the list of namespace nodes.
   */
  public BINavNode[] getNavChildren()
  {
    return new BINavNode[0];  // a type has no children
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeNavNode.class);
  
  public Slot[] getSlots()
  {
    // Only complex types carry frozen slots. For any other resolved type the result is an empty
    // array.
    if (type.getResolvedType() instanceof ComplexType)
      return ((ComplexType) type.getResolvedType()).getFrozenSlots();
    return new NSlot[0];
  }

  /**
   * Spy on type node.
   */
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps();
    out.trTitle("Type", 3);
    out.prop("module", type.getModuleName());
    out.prop("typeName", type.getTypeName());
    out.prop("runtimeProfile", runtimeProfile);

    out.endProps();

    out.startProps();

    // The slots are fetched again below, so each spy call resolves the type twice.
    if(getSlots().length == 0)
    {
      out.trTitle("Slots", 1);
      out.tr("No Slots");
    }
    else
    {
      out.trTitle("Slots", 5);
      out.w("<tr>").th("Name").th("Declaring Type").th("Default Display Name").th("Default Flags").th("Facets").w("</tr>\n");
      // Rows are sorted by slot name. Flags are shown using the writer's context.
      Arrays.stream(getSlots()).sorted(Comparator.comparing(Slot::getName)).forEach(s ->
      {
        out.tr(s.getName(), s.getDeclaringType(), s.getDefaultDisplayName(out.getContext()),
          Flags.toDisplayString(s.getDefaultFlags(), out.getContext()), s.getFacets());
      });
    }

    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BModuleTypesContainer typesNode;
  BTypeSpec type;
  RuntimeProfile runtimeProfile;
}
