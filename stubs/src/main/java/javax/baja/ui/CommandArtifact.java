/*
 * STAND-IN. This stands in for the undo record of a command of the widget toolkit of the desktop
 * workbench, a host program that is not rebuilt here; nothing is drawn.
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
