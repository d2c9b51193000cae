/*
 * Keeps an ordered list of agents in which position gives priority: add without an index inserts
 * at the front. An agent id appears at most once, because adding an id that is already present
 * first removes its old entry. Lookups, removals and moves all find an agent's index through its
 * agent id. remove, toTop and toBottom ignore out-of-range indexes, so acting on an absent id does
 * nothing. getDefault chooses an agent by the preference carried in NAgentInfo, and the filter
 * methods build new lists that keep the original order.
 */
package com.tridium.sys.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;

/**
 * NAgentList
 *
 */
public class NAgentList implements AgentList
{ 

  @Override
  public int size() { return list.size(); }

//////////////////////////////////////////////////////////////////
// AgentList
//////////////////////////////////////////////////////////////////  

  @Override
  public AgentInfo getDefault()
  {
    // An empty list has no default, so this throws rather than returning null.
    if (list.size() == 0) throw new NoSuchAgentException();

    AgentInfo firstPossibleDefault = null;
    
    // Example: for [a (DEFAULT_NOT_PREFERRED), b (NO_PREFERRENCE), c (DEFAULT_PREFERRED)] the loop
    // returns c at once. Without c it returns b. With a alone it falls through to list.get(0) and
    // returns a. Entries that are not NAgentInfo carry no preference and count as acceptable.
    for(int i=0; i<list.size(); ++i)
    {
      AgentInfo info = list.get(i);
      if(info instanceof NAgentInfo)
      {
        NAgentInfo niagaraInfo = (NAgentInfo)info;
        
        if(niagaraInfo.defaultPreferrence == NAgentInfo.DEFAULT_PREFERRED)
          return niagaraInfo;
        else if((firstPossibleDefault == null) && niagaraInfo.defaultPreferrence != NAgentInfo.DEFAULT_NOT_PREFERRED)
          firstPossibleDefault = niagaraInfo;
      }
      else if(firstPossibleDefault == null)
      {
        firstPossibleDefault = info;
      }
    }

    // no preferred agent found, use the first acceptable one, else the first in list
    if(firstPossibleDefault != null)
    {
      return firstPossibleDefault;
    }

    return list.get(0);
  }

  @Override
  public AgentInfo get(int index) { return list.get(index); }

  @Override
  public AgentInfo get(String agentId)
  { 
    // A null id matches nothing. indexOf gives the same result, because equals(null) is false.
    if (agentId == null) return null; 
    
    for(int i=0; i<list.size(); ++i)
    {
      AgentInfo info = list.get(i);
      if (info.getAgentId().equals(agentId)) return info;
    }
    return null; 
  }

  @Override
  public AgentInfo[] list()
  {
    AgentInfo[] array = new AgentInfo[list.size()];
    list.toArray(array);
    return array;
  }

  @Override
  public int indexOf(String agentId)
  {
    for(int i=0; i<list.size(); ++i)
      if (list.get(i).getAgentId().equals(agentId)) return i;
    return -1;
  }
  
  @Override
  public int indexOf(AgentInfo agent)
  {
    return indexOf(agent.getAgentId());
  }
  
  @Override
  public Object clone()
  {
    NAgentList copy = new NAgentList();
    // Copies only the list. Both lists share the same AgentInfo objects, but reordering one does
    // not reorder the other.
    copy.list = new ArrayList<AgentInfo>(list);
    return copy;
  }
  

  @Override

  public AgentList filter(AgentFilter filter)
  {
    AgentList result = new NAgentList();
    
    // Walking from the end while add inserts at index 0 keeps the original order: for [a, b, c]
    // with all included, c goes in first, then b in front of it, then a, giving [a, b, c].
    for(int i=list.size()-1; i>=0; --i)
    {
      AgentInfo def = list.get(i);
      if (filter.include(def))
        result.add(def);
    }
    
    return result;
  }

  @Override
  public AgentList filter(Predicate<AgentInfo> filter)
  {
    AgentList result = new NAgentList();
    
    for(int i=list.size()-1; i>=0; --i)
    {
      AgentInfo def = list.get(i);
      if (filter.test(def))
        result.add(def);
    }
    
    return result;
  }

//////////////////////////////////////////////////////////////////
// Add/Remove
//////////////////////////////////////////////////////////////////  

  @Override
  public void add(String typeName)
  {
    try
    {
      // An unknown type name leaves the list unchanged.
      add(Sys.getRegistry().getType(typeName).getAgentInfo());
    }
    catch (TypeNotFoundException e) {}
  }

  @Override
  public void add(int index, String typeName)
  {
    try
    {
      add(index, Sys.getRegistry().getType(typeName).getAgentInfo());
    }
    catch (TypeNotFoundException e) {} 
  }

  @Override
  public void add(AgentInfo agent) {  add(0, agent); }

  @Override
  public void add(int index, AgentInfo agent)
  {
    if (agent == null) return;
    
    // if already exists, track if above or below
    int oldIndex = indexOf(agent);
    // Duplicates are found by agent id, not by object identity. Example: add(3, a) on [a, b, c]
    // removes a to get [b, c], lowers the index to 2 and yields [b, c, a].
    if (oldIndex >= 0)
    {
      // remove old
      list.remove(oldIndex);
      
      // track if moving down
      if (index > oldIndex) index--;
    }
    
    list.add(index, agent); 
  }
    
  @Override
  public void remove(String agentId) { remove(indexOf(agentId)); }
  
  @Override
  public void remove(AgentInfo info) { remove(indexOf(info)); };

  @Override
  public void remove(int index) { if (index < 0 || index >= list.size()) return; list.remove(index); }

  @Override
  public void remove(AgentList agents) { for(int i=0; i<agents.size(); ++i) remove(agents.get(i)); }


//////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////  

  @Override
  public void toTop(String agentId) { toTop(indexOf(agentId)); }
 
  @Override
  public void toTop(AgentInfo info) { toTop(indexOf(info)); }

  @Override
  public void toTop(int index)
  {
    if (index < 0 || index >= list.size()) return;
    AgentInfo top = list.remove(index);
    list.add(0, top);
  }
  
  @Override
  public void toBottom(String agentId) { toBottom(indexOf(agentId)); }
  
  @Override
  public void toBottom(AgentInfo info) { toBottom(indexOf(info)); }
  
  @Override
  public void toBottom(int index)
  {
    if (index < 0 || index >= list.size()) return;
    AgentInfo t = list.remove(index);
    list.add(t);
  }
  
  @Override
  public void swap(int index1, int index2)
  {
    // Unlike the other moves, swap does not check its indexes; get throws when either one is out
    // of range.
    AgentInfo a = get(index1);
    AgentInfo b = get(index2);
    list.set(index1, b);
    list.set(index2, a);
  }

//////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////  

  @Override
  public String toString()
  {
    // Produces the agent ids joined by ';', for example "x;y".
    StringBuffer s = new StringBuffer();
    for(int i=0; i<list.size(); ++i)
    {
      if (i > 0) s.append(';');
      s.append(get(i).getAgentId());
    }
    return s.toString();
  }   

  public void dump()
  {
    System.out.println("AgentList");
    for(int i=0; i<list.size(); ++i)
    {
      AgentInfo agent = get(i);
      System.out.println("  [" + i + "] " + agent.getAgentId() +  " (" + agent.getAppName() + ")");
    }
  }
    
  private List<AgentInfo> list = new ArrayList<AgentInfo>();    

}
