package com.tridium.util.graph;

import javax.baja.sys.BajaRuntimeException;

/**
 * If a cycle is found in the graph while trying to perform a
 * topological sort, this exception will be thrown.
 *
 */
@SuppressWarnings("unused")
public class CyclicGraphException extends BajaRuntimeException
{

  /**
   * Default ctor.
   */
  private CyclicGraphException()
  {
  }

  /**
   *
   * Creates an instance of an <code>CyclicGraphException</code> with the
   * specified detail message.
   *
   * @param msg  The detail message of the <code>BajaRuntimeException</code>
   * @param parent The vertex that already has this child attached
   * @param child   The vertex that is being attached as a child
   */
  CyclicGraphException( String msg, Object parent, Object child )
  {
    // The parent and child are kept only for callers to inspect; the message is passed through
    // unchanged.
    super(msg);
    this.parent = parent;
    this.child = child;
  }

  /**
   * This is the vertex that already has this child object attached.
   */
  public Object getParent() { return this.parent; }

  /**
   * This is the vertex that is being attached as a child.
   */
  public Object getChild() { return this.child; }

  /**
   * Both stay null when the private no-argument constructor is used.
   */
  private Object parent, child;

  private static final long serialVersionUID = -8246745029473371610L;
}
