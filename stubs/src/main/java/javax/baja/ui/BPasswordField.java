/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * one-line text field of its widget toolkit that masks the text it shows. It keeps the text as
 * BTextField does.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPasswordField is a one-line text field whose text is shown masked.
 */
public class BPasswordField
  extends BTextField
{
  /**
   * Used by the type system only.
   */
  public BPasswordField()
  {
    this("", 20);
  }

  /**
   * A masked field of the text, the given number of columns wide.
   */
  public BPasswordField(String text, int columns)
  {
    super(text, columns);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordField.class);
}
