/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * command (a button or menu item of a view) of its widget toolkit. It keeps its owner, its lexicon
 * key and whether it is enabled; invoke() runs it.
 */
package javax.baja.ui;

import javax.baja.util.Lexicon;

/**
 * Command is something the user can do in a view.
 */
public abstract class Command
{
  /**
   * A command of the owner whose label is the lexicon text of the key.
   */
  public Command(BWidget owner, Lexicon lex, String key)
  {
    this.owner = owner;
    this.key = key;
    this.label = lex == null ? key : lex.getText(key);
  }

  /**
   * A command of the owner with the given label.
   */
  public Command(BWidget owner, String label)
  {
    this.owner = owner;
    this.key = label;
    this.label = label;
  }

  /**
   * The widget the command belongs to.
   */
  public BWidget getOwner()
  {
    return owner;
  }

  /**
   * The lexicon key of the command.
   */
  public String getId()
  {
    return key;
  }

  /**
   * The label of the command.
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * Whether the user can run the command.
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Let the user run the command, or not.
   */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * Run the command, as the user does.
   */
  public CommandArtifact invoke()
    throws Exception
  {
    return doInvoke();
  }

  /**
   * What the command does.
   */
  public abstract CommandArtifact doInvoke()
    throws Exception;

  private final BWidget owner;
  private final String key;
  private final String label;
  private boolean enabled = true;
}
