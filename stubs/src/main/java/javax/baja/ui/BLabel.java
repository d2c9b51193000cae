/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * label of its widget toolkit. It keeps its text (a property, which a px file or a binding sets),
 * font and colour.
 */
package javax.baja.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLabel shows a text with an optional icon.
 */
public class BLabel
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Property "text"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>text</code> property.
   * @see #getText
   * @see #setText
   */
  public static final Property text = newProperty(0, "", null);

  /**
   * Get the <code>text</code> property.
   * @see #text
   */
  public String getText() { return getString(text); }

  /**
   * Set the <code>text</code> property.
   * @see #text
   */
  public void setText(String v) { setString(text, v, null); }

  /**
   * An empty label.
   */
  public BLabel()
  {
    this(null, "");
  }

  /**
   * A label of the text.
   */
  public BLabel(String text)
  {
    this(null, text);
  }

  /**
   * A label of the icon and text.
   */
  public BLabel(BImage icon, String text)
  {
    // The icon is dropped in this stub, unlike the workbench label, which shows it beside the
    // text.
    setText(text);
  }

  /**
   * Set the font of the text.
   */
  public void setFont(BFont font)
  {
    this.font = font;
  }

  /**
   * Set the colour of the text.
   */
  public void setForeground(BBrush foreground)
  {
    this.foreground = foreground;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabel.class);

  private BFont font;
  private BBrush foreground;
}
