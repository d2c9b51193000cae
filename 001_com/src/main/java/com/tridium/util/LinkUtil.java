/*
 * Builds readable strings for links, relations, knobs and relation knobs, each shown as a source
 * and a target joined by " -> " or by "-<relationId>-". A component end is shown by its slot path.
 * An ord end that is a handle ("h:...") is looked up in the component space of a known end and
 * shown as a slot path, and any other ord is shown verbatim. Slot names go through
 * TextUtil.toFriendly. Every display method catches RuntimeException, prints its stack trace and
 * returns "err", so a display failure never propagates.
 */
package com.tridium.util;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.RelationKnob;

/**
 * Utility for converting links and relations to display paths.
 */
public class LinkUtil {

  /**
   * Check if link is a composite link.
   */
  public static boolean isCompositeLink(BLink link)
  {
    // A null link is treated as not composite rather than as an error.
    if (link == null) return false;
    BComplex parent = link.getParent();
    Property targetSlot = link.getPropertyInParent();
    // The composite flag is tested on the link's slot in its parent; a link with no
    // parent would throw here.
    return (parent.getFlags(targetSlot) & Flags.COMPOSITE) != 0;
  }

  /**
   * Return display string for link/relation.
   */
  public static String toDisplay(BRelation link)
  {
    try
    {
      // BLink is tested first because it uses the arrow form; any other BRelation is shown with
      // its relation id between the two ends.
      if (link instanceof BLink)
        return toDisplaySource(link) + " -> " + toDisplayTarget(link);
      else
        return toDisplaySource(link) + "-<" + link.getRelationId() + ">-" + toDisplayTarget(link);
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

  /**
   * Return display string source for link/relation.
   */
  public static String toDisplaySource(BRelation link)
  {
    try
    {
      // A link's source is known only as an ord, so it is resolved in the space of the link's
      // relation component.
      BComponentSpace space = toSpace(link);
      if (link instanceof BLink)
      {
        BLink foo = (BLink)link;
        return toPath(space, foo.getSourceOrd()) + "." + toSlot(foo.getSourceSlotName());
      }
      else
      {
        return toPath(link.getRelationComponent());
      }
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

  /**
   * Return display string target for link/relation.
   */
  public static String toDisplayTarget(BRelation link)
  {
    try
    {
      if (link instanceof BLink)
      {
        BLink foo = (BLink)link;
        // The target end is held as a component, so its slot path is used directly with no space
        // lookup.
        return toPath(foo.getTargetComponent()) + "." + toSlot(foo.getTargetSlotName());
      }
      else
      {
        BComponentSpace space = toSpace(link);
        return toPath(space, link.getEndpointOrd());
      }
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

  /**
   * Return display string for knob.
   */
  public static String toDisplay(Knob link)
  {
    try
    {
      return toDisplaySource(link) + " -> " + toDisplayTarget(link);
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

  /**
   * Return display string source for knob.
   */
  public static String toDisplaySource(Knob link)
  {
    try
    {
      return toPath(link.getSourceComponent()) + "." + toSlot(link.getSourceSlotName());
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

  /**
   * Return display string target for knob.
   */
  public static String toDisplayTarget(Knob link)
  {
    try
    {
      BComponentSpace space = toSpace(link);
      // For a knob the source component is known, and the target ord is resolved in that
      // component's space.
      return toPath(space, link.getTargetOrd()) + "." + toSlot(link.getTargetSlotName());
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

  /**
   * Return display string for relation knob.
   */
  public static String toDisplay(RelationKnob link)
  {
    try
    {
      return toDisplaySource(link) + "-<" + link.getRelationId() + ">-" + toDisplayTarget(link);
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

  /**
   * Return display string target for relation knob.
   */
  public static String toDisplayTarget(RelationKnob link)
  {
    try
    {
      return toPath(link.getEndpointComponent());
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

  /**
   * Return display string source for relation knob.
   */
  public static String toDisplaySource(RelationKnob link)
  {
    try
    {
      BComponentSpace space = toSpace(link);
      // The relation end is only an ord here, so it is resolved in the space of the endpoint
      // component.
      return toPath(space, link.getRelationOrd());
    }
    catch (RuntimeException e) { e.printStackTrace(); return "err"; }
  }

////////////////////////////////////////////////////////////////
// Conversions
////////////////////////////////////////////////////////////////

  public static BComponentSpace toSpace(BRelation r)
  {
    // A relation's ords are resolved against the space that holds its relation component.
    return r.getRelationComponent().getComponentSpace();
  }

  public static BComponentSpace toSpace(Knob r)
  {
    return r.getSourceComponent().getComponentSpace();
  }

  public static BComponentSpace toSpace(RelationKnob r)
  {
    return r.getEndpointComponent().getComponentSpace();
  }

  public static String toPath(BComponent c)
  {
    return toPath(c.getSlotPath());
  }

  public static String toPath(BComponentSpace space, BOrd ord)
  {
    String s = ord.toString();
    // Only handle ords can be mapped; any other ord string is returned unchanged.
    if (!s.startsWith("h:")) return s;
    // The two-character "h:" prefix is dropped, e.g. "h:2f" is looked up as handle "2f"; if the
    // space knows no such handle, the raw ord text is kept.
    SlotPath slot = space.handleToSlotPath(s.substring(2));
    if (slot == null) return s;
    return toPath(slot);
  }

  public static String toPath(SlotPath slot)
  {
    return slot.toDisplayString();
  }

  public static String toSlot(String x)
  {
    return TextUtil.toFriendly(x);
  }

}
