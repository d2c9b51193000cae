/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * binder of its widget toolkit. It binds the bindings of a widget tree, resolves their ords and
 * hands each binding the value found there when it checks them; it runs no thread of its own: start
 * checks once through checkWorker, later checks are its caller's.
 */
package com.tridium.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

/**
 * Binder keeps the bindings of a widget tree up to date.
 */
public class Binder
{
  /**
   * The binder of the widget tree under the owner.
   */
  public Binder(BWidget owner)
  {
    this.owner = owner;
  }

  /**
   * Bind every binding of the owner's tree, resolving ords against the base object in the
   * context, and check them once.
   */
  public void start(OrdTarget base, Context cx)
  {
    this.base = base;
    this.cx = cx;
    isAlive = true;
    bindTree(owner);
    checkWorker();
  }

  /**
   * Unbind every binding; the binder is no longer alive.
   */
  public void stop()
  {
    isAlive = false;
    for (BBinding b : bindings())
    {
      unbind(b);
    }
  }

  /**
   * Resolve each bound binding's ord where it is not resolved yet and hand the binding the value
   * found there.
   */
  public void checkItems()
  {
    for (BBinding b : bindings())
    {
      try
      {
        OrdTarget t;
        synchronized (this)
        {
          t = resolved.get(b);
          if (t == null)
          {
            t = b.getOrd().resolve(base.get(), cx);
            resolved.put(b, t);
          }
        }
        BObject value = valueOf(t);
        if (value != null && !value.equals(b.getValue()))
        {
          b.setValue(value, cx);
        }
      }
      catch (Exception e)
      {
        synchronized (this)
        {
          resolved.remove(b);
        }
      }
    }
  }

  /**
   * The binder's own check of its items: once, when it starts.
   */
  protected synchronized void checkWorker()
  {
    checkItems();
  }

  /**
   * Forget what each binding's ord resolved to, so that the next check resolves it again.
   */
  public synchronized void unresolve()
  {
    resolved.clear();
  }

  /**
   * Bind the binding.
   */
  public synchronized void bind(BBinding binding)
  {
    if (!bound.contains(binding)) bound.add(binding);
  }

  /**
   * Unbind the binding.
   */
  public synchronized void unbind(BBinding binding)
  {
    bound.remove(binding);
    resolved.remove(binding);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private void bindTree(BComplex c)
  {
    if (c instanceof BWidget)
    {
      for (BBinding b : ((BWidget)c).getBindings())
      {
        bind(b);
      }
    }
    for (Property p : c.getPropertiesArray())
    {
      if (c.get(p) instanceof BComplex) bindTree((BComplex)c.get(p));
    }
  }

  private synchronized List<BBinding> bindings()
  {
    return new ArrayList<>(bound);
  }

  /**
   * The value at a target now: a property's current value is read from its component.
   */
  private static BObject valueOf(OrdTarget t)
  {
    BComponent c = t.getComponent();
    Slot slot = t.getSlotInComponent();
    if (c != null && slot instanceof Property) return c.get((Property)slot);
    return t.get();
  }

  /** Whether the binder is started and not stopped. */
  protected boolean isAlive;

  private final BWidget owner;
  private OrdTarget base;
  private Context cx;
  private final List<BBinding> bound = new ArrayList<>();
  private final Map<BBinding, OrdTarget> resolved = new HashMap<>();
}
