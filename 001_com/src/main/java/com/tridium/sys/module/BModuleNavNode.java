/*
 * Navigation node for a module that is named here but loaded only when first needed. The ord is
 * fixed at construction from the name alone. Child lookups and the icon load the module and hand
 * off to it, so the module is not loaded until one of them is called.
 */
package com.tridium.sys.module;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleNavNode.
 *
 */
public class BModuleNavNode
  extends BNavContainer
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the navName.
   */
  public String getModuleName() { return moduleName; }
  
////////////////////////////////////////////////////////////////
// BNavContainer
////////////////////////////////////////////////////////////////

  /**
   * Module node always returns true.
   */
  public boolean hasNavChildren()
  {
    // Answers without loading the module, so asking about children stays cheap.
    return true;
  }

  /**
   * Return a specific child by name - there may not be any.
   */
  public BINavNode getNavChild(String name)
  {
    return load().getNavChild(name);
  }

  /**
   * Return the list of namespace nodes.
   */
  public BINavNode[] getNavChildren()
  {
    return load().getNavChildren();
  }

////////////////////////////////////////////////////////////////
// BINavNode interface
////////////////////////////////////////////////////////////////

  /**
   * Get the navOrd.
   */
  public BOrd getNavOrd()
  {
    return ord;
  }

  /**
   * Loads the module by name on first use and keeps it in the module field, so later calls return
   * the same object. A failed load leaves the field null, and the next call tries again.
   */
  public BModule load()
  {
    if (module == null)
      module = Sys.loadModule(moduleName);
    return module;
  }

  @Override
  public BIcon getIcon()
  {
    // Called for its side effect of filling the module field before it is dereferenced.
    load();
    return module.getIcon();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleNavNode.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BModule module;
  public final String moduleName;
  public final BOrd ord;
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////  

  /**
   * Constructor.
   */
  public BModuleNavNode(final String moduleName)
  {
    super(moduleName);
    this.moduleName = moduleName;
    this.ord = BOrd.make("local:|module://" + moduleName);
  }

}
