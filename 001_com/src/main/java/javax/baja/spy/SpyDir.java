package javax.baja.spy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SpyDir
 */
public class SpyDir extends Spy implements ISpyDir
{
  
////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////
  
  /**
   * Implementation of Spy.write() writes simple HTML list
   * of the names in the directory.
   */
  public void write(SpyWriter w)
    throws Exception
  {
    w.w("<ul>");
    String[] names = list();
    for (int i=0; i<names.length; ++i)
    {
      String name = names[i];
      // Every listed name must resolve, otherwise find returns null and this line throws.
      String title = find(name).getTitle();
      if( title == null ) title = name;
      w.w("<li>").a(names[i], title).w("</li>\n");
    }
    w.w("</ul>");
  }

////////////////////////////////////////////////////////////////
// ISpyDir
////////////////////////////////////////////////////////////////

  /**
   * Return the names of all the children defined
   * in this directory.
   */
  public String[] list()
  {
    // The map and list are created lazily, so an empty directory lists nothing.
    if (list == null) return new String[0];
    return list.toArray(new String[list.size()]);
  }

  /**
   * Resolve a name to a spy instance, or null if
   * no such spy exists.
   */
  public Spy find(String name)
  {
    if (map == null) return null;
    return (Spy)map.get(name);
  }

  /**
   * Add a spy.
   */
  public void add(String name, Spy spy)
  {
    if (map == null)
    {
      map = new HashMap<>(); 
      list = new ArrayList<>();
    }
    // Adding an existing name replaces the map entry but adds the name to the list a second time.
    map.put(name, spy);
    list.add(name);
  }

  /**
   * Remove a spy.
   */
  public void remove(String name)
  {
    if (map == null) return;
    map.remove(name);
    // List.remove only deletes the first occurrence of the name.
    list.remove(name);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private Map<String, Spy> map;
  private List<String> list;
}
