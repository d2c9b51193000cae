package com.tridium.util.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Digraph is a directed graph whose vertices hold objects of type T.
 * Each object is one vertex, found again by its equals and hashCode.
 */
public class Digraph<T>
{

////////////////////////////////////////////////////////////////
// Building
////////////////////////////////////////////////////////////////

  /**
   * Add the object as a vertex, unless it is one already.
   */
  public void addVertex(T obj)
  {
    vertex(obj);
  }

  /**
   * Add an edge from one object to another, adding either object
   * as a vertex if it is not one yet.  An edge that already exists
   * is not added twice.
   */
  public void addEdge(T from, T to)
  {
    Vertex<T> parent = vertex(from);
    Vertex<T> child = vertex(to);
    // Vertex has no equals, so this compares vertices by identity; vertex() always returns the
    // same Vertex for equal objects.
    if (!parent.children.contains(child)) parent.children.add(child);
  }

////////////////////////////////////////////////////////////////
// Sorting
////////////////////////////////////////////////////////////////

  /**
   * Get the objects of all vertices in topological order: every
   * object comes before each object that an edge leads to from it.
   *
   * @throws CyclicGraphException if the graph has a cycle
   */
  public List<T> topologicalSortList()
  {
    // A LinkedList makes addFirst cheap. On a cycle the exception propagates and the partial list
    // is dropped.
    LinkedList<T> list = new LinkedList<>();
    new TopologicalSort(this, list).search();
    return list;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private Vertex<T> vertex(T obj)
  {
    // A LinkedHashMap keeps vertices in the order they were added, so the search order and the
    // sort result are repeatable.
    Vertex<T> v = vertices.get(obj);
    if (v == null)
    {
      v = new Vertex<>(obj);
      vertices.put(obj, v);
    }
    return v;
  }

////////////////////////////////////////////////////////////////
// Vertex
////////////////////////////////////////////////////////////////

  /**
   * A vertex: its object and the vertices its edges lead to,
   * in the order the edges were added.
   */
  static class Vertex<T>
  {
    Vertex(T obj)
    {
      this.obj = obj;
    }

    final T obj;
    final List<Vertex<T>> children = new ArrayList<>();
  }

////////////////////////////////////////////////////////////////
// DepthFirstSearch
////////////////////////////////////////////////////////////////

  /**
   * A depth first search over every vertex of the graph.  The
   * vertices are started from in the order they were added.
   * Subclasses override visit and call super.visit first; when
   * super.visit returns, every vertex reachable from the visited
   * one has been visited.
   */
  class DepthFirstSearch
  {
    DepthFirstSearch()
    {
    }

    /**
     * Visit every vertex not yet visited.
     */
    void search()
    {
      for (Vertex<T> v : vertices.values())
      {
        // Vertices already reached from an earlier start are skipped.
        if (!done.contains(v)) visit(v);
      }
    }

    /**
     * Visit each child of the vertex that has not been visited yet,
     * depth first.
     *
     * @throws CyclicGraphException if a child is still being visited,
     *   which means the graph has a cycle through this vertex
     */
    protected void visit(Vertex<T> vertex)
    {
      // active holds the vertices on the current path. Meeting one again means a back edge, so an
      // edge a -> a throws at once.
      active.add(vertex);
      for (Vertex<T> child : vertex.children)
      {
        if (active.contains(child))
        {
          throw new CyclicGraphException(
            "Cycle in graph: " + vertex.obj + " -> " + child.obj, vertex.obj, child.obj);
        }
        if (!done.contains(child)) visit(child);
      }
      // A vertex moves to done only after all its children, so reaching it twice by separate
      // paths, as in a diamond, is not a cycle.
      active.remove(vertex);
      done.add(vertex);
    }

    private final Set<Vertex<T>> active = new HashSet<>();
    private final Set<Vertex<T>> done = new HashSet<>();
  }

////////////////////////////////////////////////////////////////
// TopologicalSort
////////////////////////////////////////////////////////////////

  /**
   * Build a list of vertex objects in topological order
   */
  static class TopologicalSort extends Digraph.DepthFirstSearch {
    final LinkedList list;
    final Digraph outer;

    TopologicalSort(final Digraph digraph, final LinkedList list) {
      // Binds the inner search to this graph, so search walks its vertices.
      digraph.super();
      this.outer = digraph;
      this.list = list;
    }

    protected void visit(final Digraph.Vertex vertex) {
      // With edges a -> b and b -> c, c is added first, then b, then a, giving a, b, c.
      super.visit(vertex);
      // Adding at the front after the children are visited puts each vertex ahead of everything
      // reachable from it.
      this.list.addFirst(vertex.obj);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Map<T, Vertex<T>> vertices = new LinkedHashMap<>();
}
