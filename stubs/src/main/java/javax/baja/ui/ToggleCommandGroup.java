/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * group of toggles of its widget toolkit, of which one at a time is on.
 */
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * ToggleCommandGroup is a group of toggles of which one at a time is on.
 */
public class ToggleCommandGroup<T extends ToggleCommand>
{
  /**
   * Add a toggle to the group.
   */
  public void add(T toggle)
  {
    toggles.add(toggle);
  }

  /**
   * The toggle that is on, or null.
   */
  public T getSelected()
  {
    for (T t : toggles) if (t.isSelected()) return t;
    return null;
  }

  void unselectOthers(ToggleCommand on)
  {
    for (T t : toggles) if (t != on) t.setSelected(false);
  }

  private final List<T> toggles = new ArrayList<>();
}
