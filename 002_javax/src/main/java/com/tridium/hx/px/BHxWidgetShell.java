package com.tridium.hx.px;

import com.tridium.ui.Binder;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BHxWidgetShell is the shell of a px widget tree written to a browser: it holds
 * the root widget, the target that the tree shows, the binder of its bindings and
 * its support.
 */
public class BHxWidgetShell
  extends BWidget
{

  /**
   * Each setter replaces what it set before, and each getter returns null until its setter has
   * run; init sets neither the support nor the binder.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxWidgetShell.class);

  /**
   * Set the support of the shell.
   */
  public void widgetSupport(HxShellManager manager)
  {
    this.manager = manager;
  }

  /**
   * Show the widget tree for the target.
   */
  public void init(BWidget root, OrdTarget target)
  {
    this.root = root;
    this.target = target;
  }

  /**
   * Set the binder of the tree's bindings.
   */
  public void setBinder(Binder binder)
  {
    this.binder = binder;
  }

  /** The support of the shell. */
  public HxShellManager getManager() { return manager; }

  /** The root widget. */
  public BWidget getRootWidget() { return root; }

  /** The target that the tree shows. */
  public OrdTarget getTarget() { return target; }

  /** The binder of the tree's bindings. */
  public Binder getBinder() { return binder; }

  private HxShellManager manager;
  private BWidget root;
  private OrdTarget target;
  private Binder binder;
}
