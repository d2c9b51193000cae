/*
 * Collects every system property whose key and value are both strings into Pair objects inside a
 * privileged block. It then sorts them by key and writes them as one property sheet.
 */
package com.tridium.sys.spy;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

/**
 * Lists the system properties sorted by key.
 *
 */
public class SystemPropertiesSpy extends Spy{


  @Override
  public void write(final SpyWriter out) throws IOException {
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      final List<Pair> list = new ArrayList<>();
      // stringPropertyNames skips entries whose key or value is not a String.
      for (final String key : System.getProperties().stringPropertyNames()) {
        final Pair pair = new Pair();
        pair.key = key;
        pair.value = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(key));
        list.add(pair);
      }
      // Pair compares keys with String.compareTo, so the order is case-sensitive and uppercase
      // letters sort before lowercase ones.
      Collections.sort(list);
      out.startProps("System Properties");
      for (final Pair pair : list) {
        out.prop(pair.key, pair.value);
      }
      out.endProps();
      return null;
    });
  }

  /**
   * Pair holds key value data.
   *
   */
  static class Pair implements Comparable<Pair>  {
    @Override
    public int compareTo(final Pair o)  {
      return key.compareTo(o.key);
    }
    String key, value;
  }


}
