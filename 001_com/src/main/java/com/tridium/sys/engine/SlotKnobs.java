package com.tridium.sys.engine;

import com.tridium.sys.schema.NSlot;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;

/**
 * SlotKnobs maintains a list of NKnobs for a given slot.
 */
public final class SlotKnobs
{

  /**
   * Constructor using a sourceComponent, sourceSlot 
   */
  public SlotKnobs(BComponent sourceComponent, NSlot sourceSlot)
  {
    this.sourceComponent = sourceComponent;
    this.sourceSlot = sourceSlot;
    this.knobs = s_emptyKnobs;
  }

  /**
   * Constructor for the sourceComponent, sourceSlot and actual knob.
   */
  public SlotKnobs(BComponent sourceComponent, NSlot sourceSlot, NKnob knob)
  {
    this(sourceComponent, sourceSlot);
    this.knobs = new NKnob[] { knob };
    this.size = 1;
  }

  /**
   * Trigger the propagate() method for all the links in that Slot
   * 
   * @param event the event cause
   */
  public final void propagate(BValue event)
  {
    // Each link is isolated, so one failure does not stop propagation to the rest. Proxy knobs
    // return a null link and are skipped.
    for (int i = 0; i < this.size; i++)
    {
      BLink link = null;

      try
      {
        link = this.knobs[i].getLink();
        if (link != null && link.isEnabled())
        {
          link.propagate(event);
        }
      } catch (ActionInvokeException e)
      {
        EngineManager.log.log(Level.SEVERE, "Link propogate: " + link, e.getCause());
      }
      catch(Throwable e)
      {
        EngineManager.log.log(Level.SEVERE, "Link propogate: " + link, e);
      }
    }
  }

  /**
   * Find and return an NKnob object of a given identifier
   * @param id the knob identifier to find
   * @return the knob of the given identifier
   */
  public final NKnob get(int id)
  {
    // This is a linear scan. It returns null when no knob has the id.
    for (int i = 0; i < this.size; i++)
    {
      if ((this.knobs[i].id == id))
      {
        return this.knobs[i];
      }
    }

    return null;
  }

  /**
   * List all the knobs for that slot.
   */
  public final NKnob[] list()
  {
    // Returns a copy trimmed to size, so callers cannot change the internal array.
    NKnob[] nk = new NKnob[this.size];
    System.arraycopy(this.knobs, 0, nk, 0, this.size);
    return nk;
  }

  /**
   * Append the knobs of that slot to a knob set
   * 
   * @param set the set to append knobs
   */
  public void appendTo(List<NKnob> set)
  {
    set.addAll(Arrays.asList(this.knobs).subList(0, this.size)); 
  }

  /**
   * Add a knob to that slot
   */
  public final void add(NKnob knob)
  {
    if (this.size >= this.knobs.length)
    {
      // Capacity doubles, starting at 4 when empty. For example, with size 4 and length 4, the new
      // length is 8.
      NKnob[] newKnobs = new NKnob[Math.max(this.size * 2, 4)];
      System.arraycopy(this.knobs, 0, newKnobs, 0, this.knobs.length);
      this.knobs = newKnobs;
    }
    this.knobs[this.size++] = knob;
  }

  /**
   * remove a knob from that slot
   */
  public final void remove(NKnob k)
  {
    for (int i = 0; i < this.size; i++)
    {
      if (this.knobs[i] == k)
      {
        // This is always true for i < size, so the whole tail shifts left by one.
        if (i < this.knobs.length)
        {
          System.arraycopy(this.knobs, i + 1, this.knobs, i,
                           this.knobs.length - i - 1);
        }
        // Clears the freed slot so the removed knob is not kept alive. When k is not found,
        // nothing changes.
        this.knobs[this.size - 1] = null;
        --this.size;
        break;
      }
    }
  }

  // fields
  public final BComponent sourceComponent;
  public final NSlot sourceSlot;
  /**
   * Only the first size entries are valid. Entries past that are null.
   */
  public NKnob[] knobs;
  public int size;

  // constants
  private static final NKnob[]   s_emptyKnobs  = new NKnob[0];
}
