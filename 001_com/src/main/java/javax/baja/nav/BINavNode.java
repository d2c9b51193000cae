/*
 * Defines a node in the navigation tree, with lookups for its name, display text, parent,
 * children, ord and icon. The default descendant walk returns a NavDescendantsIterator. That
 * iterator first returns the start node's direct children in array order. It then goes child by
 * child, returning each child's own descendants through that child's iterateNavDescendants, so a
 * node's children always come before their deeper descendants.
 */
package javax.baja.nav;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINavNode
  extends BInterface  
{
  Type TYPE = Sys.loadType(BINavNode.class);

  String getNavName();

  String getNavDisplayName(Context cx);

  String getNavDescription(Context cx);

  BINavNode getNavParent();

  boolean hasNavChildren();

  BINavNode getNavChild(String navName);

  BINavNode resolveNavChild(String navName);

  BINavNode[] getNavChildren();

  BOrd getNavOrd();

  BIcon getNavIcon();
  
  default Iterator<BINavNode> iterateNavDescendants()
  {
    if (hasNavChildren())
    {
      return new NavDescendantsIterator(this);
    }

    return Collections.emptyIterator();
  }
  
  /**
   * childIndex walks the direct children. iteratorIndex picks which child's descendant iterator is
   * taken next. childIterator is the iterator currently in use, or null once all of them are
   * spent.
   */
  class NavDescendantsIterator implements Iterator<BINavNode>
  {
    private final BINavNode[] navChildren;
    private int childIndex = 0;
    private int iteratorIndex = 0;
    private Iterator<BINavNode> childIterator = Collections.emptyIterator();

    public NavDescendantsIterator(BINavNode start)
    {
      if (start.hasNavChildren())
      {
        navChildren = start.getNavChildren();
      }
      else
      {
        // A node with no children when the iterator is built yields nothing, even if children are
        // added later.
        navChildren = null;
      }
    }

    @Override
    public boolean hasNext()
    {
      if(navChildren == null)
      {
        return false;
      }

      if (childIndex < navChildren.length)
      {
        return true;
      }

      // Step through the children until one has remaining descendants or all of them have been visited
      while (childIterator != null && !childIterator.hasNext())
      {
        if (iteratorIndex < navChildren.length)
        {
          childIterator = navChildren[iteratorIndex].iterateNavDescendants();
          iteratorIndex++;
        }
        else
        {
          childIterator = null;
        }
      }

      return childIterator != null;
    }

    @Override
    public BINavNode next() throws NoSuchElementException
    {
      if(navChildren == null)
      {
        throw new NoSuchElementException();
      }

      // Once the direct children are used up, next returns only what the last hasNext call
      // positioned childIterator on. Call hasNext first, or the initial empty iterator throws
      // NoSuchElementException.
      if (childIndex < navChildren.length)
      {
        childIndex++;
        return navChildren[childIndex - 1];
      }
      else if(childIterator == null)
      {
        throw new NoSuchElementException();
      }

      return childIterator.next();
    }
    
  }
}
