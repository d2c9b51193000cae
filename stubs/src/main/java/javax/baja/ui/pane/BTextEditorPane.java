/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * scrolling text editor of its widget toolkit. Its editor is its child "editor".
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.text.BTextEditor;

/**
 * BTextEditorPane is a text editor of a given size with scroll bars.
 */
public class BTextEditorPane
  extends BWidget
{
  /**
   * Used by the type system only.
   */
  public BTextEditorPane()
  {
    this("", 80, 25, true);
  }

  /**
   * An editor of the text, columns wide and rows high, with scroll bars or not.
   */
  public BTextEditorPane(String text, int columns, int rows, boolean scroll)
  {
    // Columns, rows and scroll go unused, unlike in the workbench pane.
    BTextEditor editor = new BTextEditor();
    editor.setText(text);
    add("editor", editor);
  }

  /**
   * The editor.
   */
  public BTextEditor getEditor()
  {
    return (BTextEditor)get("editor");
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditorPane.class);
}
