package com.tridium.util;

import java.util.Stack;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * ComponentTreeCursor traverses down a component tree to a certain
 * depth.
 *
 */
public class ComponentTreeCursor
  implements SlotCursor<Slot>
{
  /**
   * Used as depth for no limit.
   */
  public static final int ALL = Integer.MAX_VALUE;

  /**
   * Cursor traversal of the whole tree below root.
   */
  public ComponentTreeCursor(BComponent root, Context context)
  {
    this(root, ALL, context);
  }

  /**
   * Cursor traversal down to depth 'depth'.
   * @param depth depth of maximum desired traversal
   */
  public ComponentTreeCursor(BComponent root, int depth, Context context)
  {
    this.root = root;
    this.depth = depth;
    this.context = context;
  }

  /**
   * Cursor traversal that only traverses to leaf components of
   * Type 'leafType'.
   */
  public ComponentTreeCursor(BComponent root, Type leafType, Context context)
  {
    this(root, new Type[] {leafType}, context);
  }

  /**
   * Cursor traversal that only traverses to leaf components of
   * Types in 'leaf types'.
   */
  public ComponentTreeCursor(BComponent root, Type[] anyLeafType, Context context)
  {
    this.root = root;
    depth = ALL;
    leafTypes = anyLeafType;
    this.context = context;
  }

  /////////////////////////////////////////////////////
  //  SlotCursor interface methods
  /////////////////////////////////////////////////////

  public void close() {
    closed = true;
  }

  /**
   * Get the context of this cursor.
   * May return null for cursors with
   * unspecified transaction context.
   */
  public Context getContext() { return context; }

  public BComponent root() {
    return root;
  }

  public void reset()
  {
    init         = true;
    atRoot       = false;
    current      = null;
    currentDepth = 0;
    nodeStack    = null;
    closed       = false;
  }

  public BObject target() {
    return current.target();
  }

  public boolean isLeafType(Type assertedLeafType) {
    if (leafTypes == null)
      return false;

    for(int i=0; i<leafTypes.length; i++)
      if (assertedLeafType.is(leafTypes[i])) return true;

    return false;
  }

  public boolean isLeafType(BObject leaf) {
    if (leafTypes == null)
      return false;

    Type leafType = leaf.getType();
    return isLeafType(leafType);
  }

  public boolean next()
  {
    // The root itself is the first element returned, before any children.
    if (root == null) return false;
    if (closed) return false;

    // initialization case
    if (init)
    {
      atRoot = true;
      init = false;
      return true;
    }

    // optimization for depth == 0
    if ((atRoot) && (depth==0))
      return false;

    // starting case - return first
    if (atRoot)
    {
      atRoot = false;
      current = root.getProperties();
      return current.nextComponent();
    }

    // determine if we should descend beyond current tier or examine peers
    SlotCursor<Property> down = null;
    boolean descend = false;

    // Children are entered only while the next level stays below depth and the current component
    // is not a leaf type.
    if (currentDepth+1 < depth)
    {
      if (!isLeafType(current.get())) {
        down = ((BComponent)current.get()).getProperties();
        if (down.nextComponent()) descend = true;
      }
    }
    if (descend)
    {
      // descend
      currentDepth++;
      if (nodeStack == null) nodeStack = new Stack<SlotCursor<Property>>();
      // The parent cursor is saved so traversal can go on with its peers once this tier runs out.
      nodeStack.push(current);
      current = down;
      return true;
    }
    else
    {
      // check for peer
      while (!current.nextComponent())
      {
        // no more peers at this tier... so ascend until we find
        // a stack entry with another component
        if (nodeStack == null || nodeStack.empty()) return false;
        current = (SlotCursor<Property>)nodeStack.pop();
        currentDepth--;
      }
      return true;
    }
  }

  public boolean nextObject()
  {
    return nextComponent();
  }

  public boolean nextComponent()
  {
    return next();
  }

  public boolean next(Class<?> filter)
  {
    while (next())
    {
      if (filter.isInstance(get())) return true;
    }
    return false;
  }

  public Slot slot() {
    return current.slot();
  }

  public Property property() {
    return current.property();
  }

  public int getTypeAccess()
  {
    return current.getTypeAccess();
  }

  public BValue get()
  {
    if (closed) throw new CursorException("cursor was closed");
    // While positioned on the root, get returns the root itself because no property cursor exists
    // yet.
    return atRoot ? root : current.get();
  }

  public boolean getBoolean()
  {
    // Elements are always components, never primitives, so primitive getters throw.
    throw new ClassCastException();
  }

  public int getInt()
  {
    throw new ClassCastException();
  }

  public long getLong()
  {
    throw new ClassCastException();
  }

  public float getFloat()
  {
    throw new ClassCastException();
  }

  public double getDouble()
  {
    throw new ClassCastException();
  }

  public String getString()
  {
    throw new ClassCastException();
  }

  public Action action()
  {
    throw new CursorException("not action");
  }

  public Topic topic()
  {
    throw new CursorException("not topic");
  }

  ////////////////////////////////////////////////////////////////////////
  // Private Fields
  ////////////////////////////////////////////////////////////////////////

  private boolean                      init = true;
  private boolean                      atRoot = false;
  private BComponent                   root;
  private int                          depth;
  private Type[]                       leafTypes;

  private SlotCursor<Property>               current;
  private int                          currentDepth = 0;
  private Stack<SlotCursor<Property>>        nodeStack;

  private Context                      context;

  private volatile boolean             closed;
}
