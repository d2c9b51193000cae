package javax.baja.xml;

/**
 * XContent is a node that an element holds as its content: a
 * child element (XElem) or a run of text (XText).
 */
public abstract class XContent
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Only the classes of this package are content.
   */
  XContent()
  {
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * Return a deep copy of this node, not yet in any element.
   */
  abstract XContent dup();
}
