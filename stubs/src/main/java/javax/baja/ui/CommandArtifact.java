/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the undo
 * record of a command of its widget toolkit.
 */
package javax.baja.ui;

/**
 * CommandArtifact is what a command leaves behind to be undone; null where nothing can be undone.
 */
public interface CommandArtifact
{
  /**
   * Undo the command.
   */
  void undo()
    throws Exception;
}
