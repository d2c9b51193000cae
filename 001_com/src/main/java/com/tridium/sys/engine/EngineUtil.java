/*
 * Runs engine callbacks, action invocations, topic fires and link or relation activation so that
 * any Throwable is logged at SEVERE and never reaches the caller. Each lifecycle wrapper makes an
 * fw call with a fixed code and then the matching component callback in one try block, so a throw
 * from the fw call skips the callback. activateLinks and deactivateLinks walk a component's
 * property tree depth first and send each BLink or BRelation through the single-item wrappers.
 * toString keeps log messages from failing when an object's own toString throws.
 */
package com.tridium.sys.engine;

import com.tridium.sys.schema.ComponentSlotMap;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * EngineUtil wraps component callbacks so that failures are logged
 * instead of propagated.
 */
public final class EngineUtil
{
  /**
   * Logs an ActionInvokeException by its cause, so the trace shows the action's own failure rather
   * than the wrapping exception; any other Throwable is logged as it is.
   */
  public static final void invoke(BComponent c, Action action, BValue arg, Context cx)
  {
    try
    {
      c.invoke(action, arg, cx);
    }
    catch(ActionInvokeException e)
    {
      log.log(Level.SEVERE, "Action failed: " + action, e.getCause());
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Action failed: " + action, e);
    }
  }

  /**
   * Works like invoke, but goes through the object returned by fw(1), cast to ComponentSlotMap,
   * and passes true as the extra argument; errors are logged the same two ways.
   */
  public static final void doInvoke(BComponent c, Action action, BValue arg, Context cx)
  {
    try
    {
      ((ComponentSlotMap)c.fw(1)).invoke(action, arg, cx, true);
    }
    catch(ActionInvokeException e)
    {
      log.log(Level.SEVERE, "Action failed: " + action, e.getCause());
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Action failed: " + action, e);
    }
  }

  public static final void fire(BComponent c, Topic topic, BValue event)
  {
    try
    {
      c.fire(topic, event);
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Topic failed: " + topic, e);
    }
  }

  /**
   * Only enabled links are activated. An UnresolvedException is logged with its message and no
   * stack trace, while any other Throwable keeps its trace.
   */
  public static final void activate(BLink link)
  {
    try
    {
      if (link.isEnabled())
        link.activate();
    }
    catch(UnresolvedException e)
    {
      log.log(Level.SEVERE, "Cannot activate link \"" + toString(link) +
              "\": " + e.getMessage());
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Cannot activate link \"" + toString(link) + "\"", e);
    }
  }

  /**
   * Unlike the link version, this does not check an enabled flag before activating the relation.
   */
  public static final void activate(BRelation r)
  {
    try
    {
      r.activateRelation();
    }
    catch(UnresolvedException e)
    {
      log.log(Level.SEVERE, "Cannot activate relation \"" + toString(r) +
              "\": " + e.getMessage());
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Cannot activate relation \"" + toString(r) + "\"", e);
    }
  }

  /**
   * Only a link that reports itself active is deactivated, so calling this on an inactive link
   * does nothing.
   */
  public static final void deactivate(BLink link)
  {
    try
    {
      if (link.isActive())
        link.deactivate();
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Cannot deactivate link \"" + toString(link) + "\"", e);
    }
  }

  public static final void deactivate(BRelation r)
  {
    try
    {
      r.deactivateRelation();
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Cannot deactivate relation \"" + toString(r) + "\"", e);
    }
  }

  public static void started(BComponent c)
  {
    try
    {
      // notify started
      c.fw(11, null, null, null, null);
      // Runs only if the fw call above returned normally; a throw from either call is logged and
      // ends the method.
      c.started();
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Cannot start component: " + toString(c), e);
    }
  }

  public static void stopped(BComponent c)
  {
    try
    {
      c.fw(12, null, null, null, null);
      c.stopped();
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Cannot stop component: " + toString(c), e);
    }
  }

  public static void descendantsStarted(BComponent c)
  {
    try
    {
      c.fw(13, null, null, null, null);
      c.descendantsStarted();
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Cannot start component: " + toString(c), e);
    }
  }

  public static void descendantsStopped(BComponent c)
  {
    try
    {
      c.fw(14, null, null, null, null);
      c.descendantsStopped();
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Cannot stop component: " + toString(c), e);
    }
  }

  public static void stationStarted(BComponent c)
  {
    try
    {
      c.fw(23, null, null, null, null);
      c.stationStarted();
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Failed stationStarted: " + toString(c), e);
    }
  }

  public static void atSteadyState(BComponent c)
  {
    try
    {
      c.fw(20, null, null, null, null);
      c.atSteadyState();
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Failed atSteadyState: " + toString(c), e);
    }
  }

  public static void clockChanged(BComponent c, BRelTime delta)
  {
    try
    {
      c.clockChanged(delta);
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Failed clockChanged: " + toString(c), e);
    }
  }

  public static String toString(Object r)
  {
    try
    {
      return String.valueOf(r);
    }
    catch(Throwable e)
    {
      // Reached only when the object's own toString throws; since String.valueOf handles null
      // without throwing, r is non-null here. The class name plus ??? keeps the log call from
      // failing.
      return r.getClass().getName() + "???";
    }
  }

  /**
   * Handles each property value first and then recurses into it if it is a BComponent, so links
   * held by nested children are activated too. An Exception escaping the walk is printed to
   * standard error and stops the rest of the traversal.
   */
  public static void activateLinks(BComponent comp)
  {
    try
    {
      SlotCursor<Property> c = comp.getProperties();
      while (c.nextObject())
      {
        BValue value = c.get();
        if (value instanceof BLink)
        {
          activate((BLink)value);
        }
        else if (value instanceof BRelation)
        {
          activate((BRelation)value);
        }
        if (value instanceof BComponent)
        {
          activateLinks((BComponent)value);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Mirrors activateLinks: it deactivates depth first, and an escaping Exception likewise ends the
   * walk after printing.
   */
  public static void deactivateLinks(BComponent comp)
  {
    try
    {
      SlotCursor<Property> c = comp.getProperties();
      while (c.nextObject())
      {
        BValue value = c.get();
        if (value instanceof BLink)
        {
          deactivate((BLink)value);
        }
        else if (value instanceof BRelation)
        {
          deactivate((BRelation)value);
        }
        if (value instanceof BComponent)
        {
          deactivateLinks((BComponent)value);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Shares EngineManager's logger, so every message here appears under that logger.
   */
  public static final Logger log = EngineManager.log;

}
