package com.tridium.util.graph;

import java.util.LinkedList;

/**
 * Build a list of vertex objects in topological order
 */
class Digraph$1 extends Digraph.DepthFirstSearch {
  final LinkedList list;
  final Digraph outer;

  Digraph$1(final Digraph digraph, final LinkedList list) {
    digraph.super();
    this.outer = digraph;
    this.list = list;
  }

  protected void visit(final Digraph.Vertex vertex) {
    super.visit(vertex);
    // Adding at the front after the children are visited puts each vertex ahead of everything
    // reachable from it.
    this.list.addFirst(vertex.obj);
  }
}
