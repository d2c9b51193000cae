/*
 * Computes the set of modules that depend, directly or transitively, on a given module and returns
 * their part names in topological order. getAllDependents first builds one Dependents node per
 * module part name from every installed module's dependency list. Each node holds the nodes of the
 * modules that declare a dependency on it. It then walks those links from the requested module to
 * collect every reachable node, and getSortedDependents turns each dependency-to-dependent link
 * among them into a digraph edge whose sort gives the result.
 */
package com.tridium.sys.registry;

import com.tridium.util.graph.Digraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.Sys;

class TopologicalSort
{
  /////////////////////////////////////////////////////////////////
  // Public API
  /////////////////////////////////////////////////////////////////

  public static List<String> getSortedDependents(ModuleInfo moduleInfo)
  {
    // Create the graph
    Digraph<String> digraph = new Digraph<String>();

    // Added on its own so the graph holds the module even when nothing depends on it and no edge
    // names it.
    digraph.addVertex(moduleInfo.getModulePartName());

    // Add all dependents to the digraph
    for (Dependents dep : getAllDependents(moduleInfo))
    {
      for (Dependents child : dep.dependents)
      {
        // Edges run from a module to a module that depends on it; e.g. if B depends on A and C
        // depends on B, the edges are A to B and B to C.
        digraph.addEdge(dep.modulePartName, child.modulePartName);
      }
    }

    return digraph.topologicalSortList();
  }

  /////////////////////////////////////////////////////////////////
  // Private
  /////////////////////////////////////////////////////////////////

  private static Collection<Dependents> getAllDependents(ModuleInfo moduleInfo)
  {
    // Keyed by module part name; getDep keeps one node per name, which matters because Dependents
    // keeps identity equality in its sets.
    Map<String, Dependents> allDepends = new HashMap<String, Dependents>();

    // Create the model
    for (ModuleInfo info : Sys.getRegistry().getModules())
    {
      Dependents dep = getDep(allDepends, info);

      for (DependencyInfo parent : info.getDependencies())
        getDep(allDepends, parent).dependents.add(dep);
    }

    // Extract dependents for the module
    Set<Dependents> dependents = new HashSet<Dependents>();
    // The result includes the requested module itself as well as every module reached from it.
    addDependentModules(dependents, allDepends, getDep(allDepends, moduleInfo));

    return dependents;
  }

  /**
   * Recursively add the module and all its dependents to the collection.
   */
  private static void addDependentModules(Collection<Dependents> dependents, Map<String, Dependents> allDepends, Dependents moduleInfo)
  {
    Dependents dep = allDepends.get(moduleInfo.modulePartName);
    
    // A node reached along several paths is visited once per path, but the set keeps it only once.
    dependents.add(dep);

    for(Dependents child : dep.dependents)
      addDependentModules(dependents, allDepends, child);
  }

  private static Dependents getDep(Map<String, Dependents> map, String modulePartName)
  {
    Dependents dep = map.get(modulePartName);

    // Get-or-create: the first lookup of a name makes an empty node, and later lookups return that
    // same node.
    if (dep == null)
      map.put(modulePartName, dep = new Dependents(modulePartName));

    return dep;
  }

  private static Dependents getDep(Map<String, Dependents> map, ModuleInfo moduleInfo)
  {
    return getDep(map, moduleInfo.getModulePartName());
  }

  private static Dependents getDep(Map<String, Dependents> map, DependencyInfo moduleInfo)
  {
    return getDep(map, moduleInfo.getModulePartName());
  }

  /////////////////////////////////////////////////////////////////
  // Classes
  /////////////////////////////////////////////////////////////////

  /**
   * Structure for storing a modules dependents.
   */
  private static class Dependents
  {
    /**
     * Module part name.
     */
    private String modulePartName;

    /**
     * Set of dependents.
     */
    private Set<Dependents> dependents = new HashSet<Dependents>();

    /**
     * Create a Dependents for a module part name.
     */
    private Dependents(String modulePartName)
    {
      this.modulePartName = modulePartName;
    }

    /**
     * Return module part name
     */
    @Override
    public String toString()
    {
      return modulePartName;
    }
  }
}
