package javax.baja.agent;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * AgentList contains a list of agents that are
 * supported (either inView or outView) by a component.
 *
 * AgentLists are immutable.  Any changes must be an
 * explicit add, remove, toTop, toBottom, or swap.
 * In addition, the Component's slots are never
 * updated directly.  Only get is used on the Component API.
 */
public interface AgentList extends Iterable<AgentInfo>
{
////////////////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////////////////

  /**
   * Get the number of elements in the list.
   */
  int size();

  /**
   * Accessor for the bound default Agent.
   * If there isn't any default bound, then return
   * the first agent of the list.
   */
  AgentInfo getDefault();

  /**
   * Return the AgentInfo at the specified zero based index.
   * @throws IndexOutOfBoundsException
   *
   * @param index                      Zero based index in the AgentList
   * @return                           AgentInfo at the index
   */
  AgentInfo get(int index);

  /**
   * Return the AgentInfo with the specified type signature.
   *
   * @param agentTypeSignature         Type signature of the agent
   * @return                           AgentInfo with this signature
   * @throws NoSuchAgentException      If the agent could not be found
   */
  AgentInfo get(String agentTypeSignature);

  /**
   * Return all the agents as an array.  The array
   * may be freely changed by the caller.  Modifying
   * this array does not affect this AgentList.
   */
  AgentInfo[] list();

  /**
   * Return the index for first agent with the specified
   * type signature, or -1 if not found.
   *
   * @param  agentTypeSignature        Type signature of the agent
   * @return                           index of the AgentInfo in this List
   */
  int indexOf(String agentTypeSignature);

  /**
   * Return the index for the first instance of the
   * specified AgentInfo, or -1 if not found.
   *
   * @param  ai                        the AgentInfo in this List
   * @return                           index of the AgentInfo List
   */
  int indexOf(AgentInfo ai);

  /**
   * Clone this instance.  The return is typed to AgentList,
   * so it can safely be cast back to the proper type (either
   * an InView or OutView AgentList).
   */
  Object clone();

  /**
   * Return a filtered list which may be a copy of this list or this
   * instance itself.  The filtered list should not be expected to
   * behave as a living view of this list but rather a snapshot.
   * A common idiom to ensure safety is:
   *
   * <pre>
   * AgentList ags = ag.getInViews().filter(has(p));
   * </pre>
   *
   * @param f the filter to apply to the agents list.
   *
   * @return the filtered list.
   */
  AgentList filter(AgentFilter f);

  /**
   * Return a filtered list which may be a copy of this list or this
   * instance itself. The filtered list should not be expected to
   * behave as a living view of this list but rather a snapshot.
   * A common idiom to ensure safety is:
   *
   * <pre>
   * AgentList ags = ag.getInViews().filter(has(p));
   * </pre>
   *
   * @param f the predicate to apply to the agents list.
   *
   * @return the filtered list.
   */
  AgentList filter(Predicate<AgentInfo> f);

////////////////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////////////////

  /**
   * Add an agent to the end of the list by type name.
   * If there is an agent configured with the specified
   * type name, then its configuration and metadata are used.
   * If the agent type is not currently supported by this Agentable,
   * a new manually installed BAgent is created.
   *
   * @param agentTypeSignature         Type signature of the agent
   * @throws NoSuchAgentException      If the agent could not be found
   * @throws IllegalCastException      Type signature is not an BAgent
   */
  void add(String agentTypeSignature);

  /**
   * Add the specified AgentInfo to the end of the list.
   *
   * @param ai                         the AgentInfo in this List
   */
  void add(AgentInfo ai);

  /**
   * Adds an agent to the list by type name. If the agent
   * is already contained in the list, it will be moved to
   * the specified location. If there is an agent configured
   * with the specified type name, then its configuration and
   * metadata are used. If the agent type is not currently
   * supported by this Agentable, a new manually installed BAgent
   * is created.
   *
   * @param index                 Zero based index in the AgentList.
   * @param agentTypeSignature    Type signature of the agent
   * @throws NoSuchAgentException If the agent could not be found
   * @throws IllegalCastException If type signature is not an BAgent
   */
  void add(int index, String agentTypeSignature);

  /**
   * Adds an agent to the list. If the agent is already
   * contained in the list, it will be moved to the specified
   * location.
   *
   * @param index                 Zero based index in the AgentList.
   * @param ai                    the AgentInfo in this List
   */
  void add(int index, AgentInfo ai);

  /**
   * Remove an agent from the list by type name.
   * If the agent type is bound to the Agentable, then the actual
   * BAgent cannot be removed, but the AgentInfo does get removed
   * from the list.
   *
   * @param agentTypeSignature         Type signature of the agent
   * @throws NoSuchAgentException      If the agent could not be found
   */
  void remove(String agentTypeSignature);

  /**
   * Remove the specified agent from the list.
   * If the agent type is bound to the Agentable, then the actual
   * BAgent cannot be removed, but the AgentInfo does get removed
   * from the list.
   *
   * @param ai                         the AgentInfo in this List
   */
  void remove(AgentInfo ai);

  /**
   * Remove an agent from the list by id number.
   * If the agent type is bound to the Agentable, then the actual
   * BAgent cannot be removed, but the AgentInfo does get removed
   * from the list.
   *
   * @param id                         Zero based index in the AgentList
   */
  void remove(int id);

  /**
   * Removes all agents from the list contained in another list.
   * If an agent type is bound to the Agentable, then the
   * actual BAgent cannot be removed, but the AgentInfo does
   * get removed from the list.
   *
   * @param list                       list of agents to remove
   */
  void remove(AgentList list);

  /**
   * Move the specified agent to the top of the list with zero id.
   *
   * @param agentTypeSignature         Type signature of the agent
   * @throws NoSuchAgentException      If the agent could not be found
   */
  void toTop(String agentTypeSignature);

  /**
   * Move the specified agent to the top of the list with zero id.
   *
   * @param ai                         the AgentInfo in this List
   */
  void toTop(AgentInfo ai);

  /**
   * Move the agent at the specified index to the top of the list.
   */
  void toTop(int index);

  /**
   * Move entries that pass the specified filter to the top of
   * the list.  After calling this method, the filtered agents
   * are now at the top of the list, then the rest fall after
   * in their existing order.
   *
   * @param f filter to match
   */
  default void toTop(AgentFilter f)
  {
    // The filtered list is taken before removal so the matching agents are still known afterward.
    AgentList filtered = filter(f);
    remove(filtered);
    // Inserting at index 0 from last to first keeps the matches in their original order; for
    // matches A, B, B goes in first and A then lands in front of it.
    for(int i = filtered.size()-1; i >= 0; i--)
      add(0, filtered.get(i));
  }

  /**
   * Typesafe move entries that pass the specified filter to the top
   * of the list.  After calling this method, the filtered agents
   * are now at the top of the list, then the rest fall after
   * in their existing order.
   *
   * @param f filter to match
   */
  default void toTop(Predicate<AgentInfo> f)
  {
    AgentList filtered = filter(f);
    remove(filtered);
    // Walking backward and inserting at the front keeps the filtered agents in their original
    // relative order.
    for(int i = filtered.size() - 1; i >= 0; i--)
      add(0, filtered.get(i));
  }

  /**
   * Move the specified agent to the bottom of the list.
   *
   * @param agentTypeSignature         Type signature of the agent
   * @throws NoSuchAgentException      If the agent could not be found
   */
  void toBottom(String agentTypeSignature);

  /**
   * Move the specified agent to the bottom of the list.
   *
   * @param ai                         the AgentInfo in this List
   */
  void toBottom(AgentInfo ai);

  /**
   * Move the agent at the specified index to the bottom of the list.
   */
  void toBottom(int index);

  /**
   * Move entries that pass the specified filter to the bottom of
   * the list.  After calling this method, the filtered agents
   * are now after the rest which appear first in their existing order.
   *
   * @param f filter to match
   */
  default void toBottom(AgentFilter f)
  {
    AgentList filtered = filter(f);
    remove(filtered);
    // max is the size after removal, so every insert lands at the same index right after the
    // remaining agents.
    int max = size();
    // Walking backward while inserting at a fixed index keeps the matches in order; with 3 agents
    // left, inserting B and then A at index 3 gives A, B.
    for(int i = filtered.size()-1; i >= 0; i--)
      add(max, filtered.get(i));
  }

  /**
   * Typesafe move entries that pass the specified filter to the
   * bottom of the list.  After calling this method, the filtered
   * agents are now after the rest which appear first in their
   * existing order.
   *
   * @param f filter to match
   */
  default void toBottom(Predicate<AgentInfo> f)
  {
    AgentList filtered = filter(f);
    remove(filtered);
    // Each insert goes at this fixed position, so later inserts push the earlier ones back.
    int max = size();
    for( int i = filtered.size() - 1; i >= 0; i-- )
      add(max, filtered.get(i));
  }

  /**
   * Swap two entries in an AgentList.
   * An AgentInfo located at index1 will be located at
   * index2 and similarly for an AgentInfo at index2.
   * Note that only entries within the list should be swapped.
   *
   * @param index1 Index of first AgentInfo
   * @param index2 Index of second AgentInfo
   */
  void swap(int index1, int index2);

  /**
   * The iterator reads size() and get() on every step, so changes to the list during iteration
   * show up in it; remove() is unsupported.
   */
  default Iterator<AgentInfo> iterator()
  {
    return
      new Iterator<AgentInfo>()
      {
        private int index = 0;

        public boolean hasNext()
        {
          return index < AgentList.this.size();
        }

        public AgentInfo next()
        {
          // Calling next() past the end throws instead of returning null.
          if( !hasNext() )
            throw new NoSuchElementException();
          // Indexes are zero based and advance one per call.
          return AgentList.this.get(index++);
        }
      };
  }
}
