/*
 * Navigation container listing every type a module declares, with one instance per module name
 * kept in a static map. The type map is built lazily by load on first use from the module's
 * NModule parts. Every child and spy method calls load first. Children are BTypeNavNode leaves
 * keyed by type name and returned sorted by name.
 */
package com.tridium.sys.module;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BModuleTypesContainer holds all the types defined in a module.
 *
 */
public class BModuleTypesContainer
  extends BNavContainer
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  private BModuleTypesContainer(BModule module)
  {
    super("types");
    this.module = module;
  }

  public static BModuleTypesContainer get(BModule module)
  {
    // Keyed by module name only, so a second module object with the same name gets the first
    // container, which is bound to the first module.
    if (moduleTypeNodes.containsKey(module.getModuleName()))
      return moduleTypeNodes.get(module.getModuleName());
    BModuleTypesContainer bModuleTypeNode = new BModuleTypesContainer(module);
    moduleTypeNodes.put(module.getModuleName(), bModuleTypeNode);
    return bModuleTypeNode;

  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Force load of cached data.
   */
  private void load()
  {
    // A non-null map means the types were already built. Later calls reuse it, even if the
    // module's types have changed since.
    if (types != null) return;
    types = new HashMap<String, BTypeNavNode>();

    // framework call 405 returns the module's NModule parts
    NModule[] modules = (NModule[])module.fw(405);
    for(NModule mod : modules)
    {
      for (String typeName : mod.getTypeList())
      {
        BTypeNavNode typeNavNode = new BTypeNavNode(this,
                                                    BTypeSpec.make(mod.getModuleName(),
                                                                    typeName),
                                                    mod.getRuntimeProfile());
        // Keyed by type name without the module name. If two parts list the same type name, the
        // later part's node replaces the earlier one.
        types.put(typeName, typeNavNode);
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  public String getNavDescription(Context cx)
  {
    return "types";
  }

  public String getNavDisplayName(Context cx)
  {
    return "types";
  }
  
  public BIcon getNavIcon()
  {
    return BIcon.std("folder.png");
  }
  
  public String getNavName()
  {
    return "types";
  }
  
  public BOrd getNavOrd()
  {
    return BOrd.make(module.getNavOrd().toString() + "/types");
  }
  
  public BINavNode getNavParent()
  {
    return module;
  }
  
  public boolean hasNavChildren()
  {
    load();
    return types.size() != 0;
  }

  /**
   * Unlike getNavChild, which returns null for an unknown name, this throws UnresolvedException.
   */
  public BINavNode resolveNavChild(String name)
  {
    load();
    BTypeNavNode typeNode = types.get(name);
    if (typeNode == null)
      throw new UnresolvedException();
    return typeNode;
  }

  /**
   * Return a specific child by name - there may not be any.
   */
  public BINavNode getNavChild(String name)
  {
    load();
    return types.get(name);
  }

  /**
   * Return the list of namespace nodes.
   */
  public BINavNode[] getNavChildren()
  {
    load();
    // Sorted by nav name, which is the type name, so the order is stable whatever order the hash
    // map holds.
    return types.values().stream().sorted(Comparator.comparing(BINavNode::getNavName)).toArray(BINavNode[]::new);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleTypesContainer.class);

  /**
   * Spy on type node.
   */
  public void spy(SpyWriter out) throws Exception
  {
    load();

    out.startProps();
    out.trTitle("<a href='..'>"+module.getModuleName()+"</a> Module Types", 2);
    out.w("<tr>").th("Type Name").th("Runtime Profile").w("</tr>");

    types.values().stream().sorted(Comparator.comparing(BTypeNavNode::getNavName)).forEach(v ->
    {
      // Each row links to the type by its name, relative to this page, and shows the profile of
      // the part that declared it.
      out.tr("<a href='" + out.href(v.getNavName()) + "'>" + v.getNavName() + "</a>", v.getRuntimeProfile().name());
    });

    out.endProps();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  Map<String, BTypeNavNode> types;
  BModule module;
  static Map<String, BModuleTypesContainer> moduleTypeNodes = new HashMap<>();  
}
