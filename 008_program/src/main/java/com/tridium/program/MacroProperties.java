/*
 * Stores string properties whose values can refer to other keys as %name% macros and expands them
 * recursively when read. copy and append move entries into a new table or into this one, resolve
 * returns the expanded value of one key, and dump prints each key with its expanded value in
 * sorted order.
 */
package com.tridium.program;

import java.util.Enumeration;
import java.util.Properties;

import javax.baja.nre.util.SortUtil;

/**
 * MacroProperties is used to resolve parameterized macro strings.
 *
 */
public class MacroProperties extends Properties
{

  @Override
  public Object put(Object key, Object value)
  {
    return super.put(key, value);
  }

  /**
   * Shallow copy: keys and values are shared objects, but later puts to either table do not affect
   * the other.
   */
  public MacroProperties copy()
  {
    MacroProperties copy = new MacroProperties();
    for(Enumeration<?> e = keys(); e.hasMoreElements();)
    {
      Object key = e.nextElement();
      copy.put(key, get(key));
    }
    return copy;
  }

  /**
   * Entries from props overwrite existing keys with the same name; a null props adds nothing.
   */
  public void append(Properties props)
  {
    if(props == null) return;
    for(Enumeration<?> e = props.keys(); e.hasMoreElements();)
    {
      Object key = e.nextElement();
      put(key, props.get(key));
    }
  }

  /**
   * Falls back to def only when key itself is absent; a missing macro inside its value still
   * throws.
   */
  public String resolve(String key, String def)
  {
    String value = (String) get(key);
    if (value == null) {
        return def;  
    }
    return resolve(key);
  }
  
  /**
   * A %% pair gives one literal %, and %name% is replaced by resolve(name), so nested macros
   * expand depth first. Example: with a=x%b%y and b=1, resolve("a") returns x1y.
   */
  public String resolve(String key)
  {
    String value = (String)get(key);
    if( value == null )
      throw new IllegalStateException("Missing property: " + key);

    StringBuilder r = new StringBuilder();
    StringBuilder temp = new StringBuilder();
    int len = value.length();
    for(int i=0; i<len; ++i)
    {
      try
      {
        char c = value.charAt(i);
        if (c != '%') r.append(c);
        else
        {
          // A % at the end of the value reads past the end; the index exception is rethrown below
          // as IllegalStateException naming the key.
          c = value.charAt(++i);
          if (c == '%') r.append('%');
          else
          {
            temp.setLength(0);

            int pos = i;
            while ((c = value.charAt(pos++)) != '%') temp.append(c);

            String macro = temp.toString();
            r.append(resolve(macro));
            // pos already points past the closing %, so setting i to pos-1 lets the loop's ++i
            // resume right after it.
            i = pos-1;
          }
        }
      }
      catch(IllegalStateException e)
      {
        // Missing-property errors from nested lookups pass through unchanged, so the innermost
        // missing key is the one reported.
        throw e;
      }
      catch(Exception e)
      {
        throw new IllegalStateException("Invalid macro prop: " + key + "=" + value + "\n  " + e);
      }
    }

    return r.toString();
  }

  /**
   * A key that fails to resolve is printed with a null value after its error line.
   */
  public void dump()
  {
    String[] keys = new String[size()];
    String[] values = new String[size()];
    int i=0;
    for(Enumeration<?> e = keys(); e.hasMoreElements(); ++i)
    {
      keys[i] = (String)e.nextElement();
      try { values[i] = resolve(keys[i]); } catch(Exception x) {System.out.println("Can't resolve " + keys[i]);}
    }
    SortUtil.sort(keys, values);

    for(i=0; i<keys.length; ++i)
      System.out.println(keys[i] + "=" + values[i]);
  }
  

  private static final long serialVersionUID = 5795237002865161159L;
}
