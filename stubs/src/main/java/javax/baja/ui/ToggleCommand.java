/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * on/off command of its widget toolkit. Selecting one of a group unselects the others.
 */
package javax.baja.ui;

/**
 * ToggleCommand is a command that is on or off.
 */
public class ToggleCommand
  extends Command
{
  /**
   * A toggle of the owner with the label, in the group (or none).
   */
  public ToggleCommand(BWidget owner, String label, ToggleCommandGroup<ToggleCommand> group, boolean selected)
  {
    super(owner, label);
    this.group = group;
    if (group != null) group.add(this);
    setSelected(selected);
  }

  /**
   * Whether the toggle is on.
   */
  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Turn the toggle on (the others of its group off) or off.
   */
  public void setSelected(boolean selected)
  {
    if (selected && group != null) group.unselectOthers(this);
    this.selected = selected;
  }

  /**
   * Turn the toggle on, as a click does.
   */
  public CommandArtifact doInvoke()
  {
    setSelected(true);
    return null;
  }

  private final ToggleCommandGroup<ToggleCommand> group;
  private boolean selected;
}
