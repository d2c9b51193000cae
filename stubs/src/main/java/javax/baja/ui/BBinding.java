/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * binding of its widget toolkit. A binding is a child of its widget; it keeps the ord it binds to
 * and the value last read there, and writes that value as text into the widget property that it
 * names.
 */
package javax.baja.ui;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBinding binds its widget to the object of an ord.
 */
public class BBinding
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "ord"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>ord</code> property: the ord bound to.
   * @see #getOrd
   * @see #setOrd
   */
  public static final Property ord = newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>ord</code> property.
   * @see #ord
   */
  public BOrd getOrd() { return (BOrd)get(ord); }

  /**
   * Set the <code>ord</code> property.
   * @see #ord
   */
  public void setOrd(BOrd v) { set(ord, v, null); }

////////////////////////////////////////////////////////////////
// Property "widgetProperty"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>widgetProperty</code> property: the property of the widget that shows
   * the bound value as text, or empty.
   * @see #getWidgetProperty
   * @see #setWidgetProperty
   */
  public static final Property widgetProperty = newProperty(0, "", null);

  /**
   * Get the <code>widgetProperty</code> property.
   * @see #widgetProperty
   */
  public String getWidgetProperty() { return getString(widgetProperty); }

  /**
   * Set the <code>widgetProperty</code> property.
   * @see #widgetProperty
   */
  public void setWidgetProperty(String v) { setString(widgetProperty, v, null); }

////////////////////////////////////////////////////////////////
// Value
////////////////////////////////////////////////////////////////

  /**
   * The widget bound: the parent of the binding.
   */
  public BWidget getWidget()
  {
    return getParent() instanceof BWidget ? (BWidget)getParent() : null;
  }

  /**
   * The value last read at the ord, or null.
   */
  public BObject getValue()
  {
    return value;
  }

  /**
   * Keep the value read at the ord, and write it as text into the widget property named by
   * {@code widgetProperty}.
   */
  public void setValue(BObject value, Context cx)
  {
    this.value = value;
    BWidget widget = getWidget();
    Property p = widget == null || getWidgetProperty().isEmpty() ? null : widget.getProperty(getWidgetProperty());
    if (p != null && value != null)
    {
      widget.set(p, BString.make(value.toString(cx)));
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBinding.class);

  private BObject value;
}
