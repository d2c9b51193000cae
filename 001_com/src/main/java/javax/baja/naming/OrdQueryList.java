package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

/**
 * OrdQueryList is the mutable list of queries that an ord's queries
 * edit while the ord is normalized.
 */
public class OrdQueryList
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a list holding the queries.
   */
  public OrdQueryList(OrdQuery[] queries)
  {
    for (int i = 0; i < queries.length; ++i)
      list.add(queries[i]);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the query at the index.
   */
  public OrdQuery get(int index)
  {
    return list.get(index);
  }

  /**
   * Return true if both indices are in the list and their
   * queries have the same scheme.
   */
  public boolean isSameScheme(int a, int b)
  {
    if (a < 0 || b < 0 || a >= list.size() || b >= list.size()) return false;
    return list.get(a).getScheme().equals(list.get(b).getScheme());
  }

  /**
   * Get the queries as an array.
   */
  private OrdQuery[] toArray()
  {
    return list.toArray(new OrdQuery[list.size()]);
  }

////////////////////////////////////////////////////////////////
// Modification
////////////////////////////////////////////////////////////////

  /**
   * Remove every query before the index.
   */
  public void trim(int index)
  {
    if (index <= 0) return;
    list.subList(0, index).clear();
    modified = true;
  }

  /**
   * Replace the query at the index and the one after it with the
   * merged query.
   */
  public void merge(int index, OrdQuery merged)
  {
    list.set(index, merged);
    if (index + 1 < list.size())
    {
      list.remove(index + 1);
      modified = true;
    }
  }

  /**
   * Remove the queries between the closest host or session query
   * before the index and the index, so that the query at the index
   * resolves against that session (or against the base when the
   * list holds none).
   */
  public void shiftToSession(int index)
  {
    int start = 0;
    for (int i = index - 1; i >= 0; --i)
    {
      OrdQuery q = list.get(i);
      if (q.isSession() || q.isHost())
      {
        start = i + 1;
        break;
      }
    }
    if (start >= index) return;
    list.subList(start, index).clear();
    modified = true;
  }

////////////////////////////////////////////////////////////////
// Normalize
////////////////////////////////////////////////////////////////

  /**
   * Let each query normalize the list, starting over after every
   * change, until no query changes it.  Every change shortens the
   * list, so this ends.
   */
  OrdQuery[] normalize()
  {
    for (int i = 0; i < list.size(); ++i)
    {
      modified = false;
      list.get(i).normalize(this, i);
      if (modified) i = -1;
    }
    return toArray();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Return the queries joined by '|'.
   */
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < list.size(); ++i)
    {
      if (i > 0) s.append('|');
      s.append(list.get(i));
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final List<OrdQuery> list = new ArrayList<>();
  private boolean modified;
}
