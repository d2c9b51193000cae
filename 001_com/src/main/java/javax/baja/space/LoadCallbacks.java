package javax.baja.space;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Slot;

/**
 * LoadCallbacks let a component space load the slots of its
 * components on demand.  The base class serves a space whose
 * components are wholly in memory: nothing is loaded lazily, and
 * slots and copies come from the components themselves.
 */
public class LoadCallbacks
{

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  /**
   * Return true if the space mounts the children of a component
   * only once its slots are loaded.  The base class loads nothing
   * lazily.
   */
  public boolean isLazyLoad()
  {
    // Since nothing is loaded lazily, children mount along with their parent.
    return false;
  }

  /**
   * Make sure the slots of the component are loaded.  In memory
   * they always are, so the base class checks only that the
   * component is in a space.
   */
  public void loadSlots(BComponent component)
  {
    // Throws only when the component has no space; a mounted component needs no loading.
    if (component.getComponentSpace() == null)
      throw new IllegalStateException("Not mounted: " + component);
  }

  /**
   * Load one slot of the component by name; return null to let the
   * component look the slot up itself, as the base class does.
   */
  public Slot loadSlot(BComponent component, String name)
  {
    // Null is the signal to fall back, not a missing slot.
    return null;
  }

  /**
   * Copy values of the space; return null to let the values copy
   * themselves, as the base class does.
   */
  public BValue[] newCopy(BValue[] values, CopyHints hints)
  {
    // Null means the values copy themselves.
    return null;
  }
}
