package com.tridium.util;

import com.tridium.sys.schema.SimpleType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.BIContextEncodable;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * SimpleFactory is a helper class for decoding and interning BSimple objects.  It holds a map
 * that is keyed by type and stores the BSimple instance needed to decode a particular BSimple
 * type.  For types that are not interned, the map also stores the decoded values by encoding.
 *
 * SimpleFactory is not thread-safe.
 */

public class SimpleFactory
{
  static Logger log = Logger.getLogger("sys.schema");

  /**
   * map that is keyed by type strings and stores the
   * BSimple needed to convert BSimple objects from string values
   */
  private final Map<String, Entry> pool = new HashMap<>();

  /**
   * Makes a BSimple type, interning the object if the corresponding simple type has
   * interning enabled.  If interning is not available for the type, decoded values are
   * cached by their encoding instead.
   *
   * BSimpleType objects that do not contain their own hashCode() and equals() methods should
   * not use the interning functions.
   */
  public BSimple make(Type simpleType, String encoding, Context context)
    throws Exception
  {
    // Rejects non-simple types before getInstance(), so asSimple() is only reached for BSimple
    // types.
    if (!BSimple.class.isAssignableFrom(simpleType.getTypeClass()))
    {
      throw new IllegalStateException(simpleType.toString() + " is not a BSimple.");
    }

    BSimple simple;
    String typeStr = simpleType.toString();
    Entry entry = pool.get(typeStr);
    // The first request for a type decides, once and for all, between interning and caching by
    // encoding.
    if (entry == null)
    {
      simple = simpleType.getInstance().asSimple();
      BSimple ret;
      if (simple instanceof BIContextEncodable)
      {
        ret = (BSimple)((BIContextEncodable)simple).decodeFromString(encoding, context);
      }
      else
      {
        ret = (BSimple)simple.decodeFromString(encoding);
      }
      boolean intern;
      Map<String, BSimple> map = null;
      try
      {
        // A type that is not a SimpleType throws here, so it falls back to the encoding cache.
        intern = ((SimpleType)simpleType).interningEnabled();
        if (intern)
        {
          ret = ret.intern();
        }
      }
      catch (Exception e)
      {
        intern = false;
        log.fine("Could not intern type " + ret.getType() + ".  Make sure hashCode() method is overridden.");
      }
      if (!intern)
      {
        // Per-encoding cache for non-interned types. It is unbounded and grows with every distinct
        // encoding.
        map = new HashMap<>();
        map.put(encoding, ret);
      }
      pool.put(typeStr, new Entry(map, simple, 1));
      return ret;
    }
    else
    {
      // requests only counts calls. Nothing shown reads it.
      entry.requests++;
      if (entry.typeMap != null)
      {
        simple = entry.typeMap.get(encoding);

        if (simple == null)
        {
          if (entry.decoder instanceof BIContextEncodable)
          {
            simple = (BSimple)((BIContextEncodable)entry.decoder).decodeFromString(encoding, context);
          }
          else
          {
            simple = (BSimple)entry.decoder.decodeFromString(encoding);
          }
          entry.typeMap.put(encoding, simple);
        }
        return simple;
      }
      else
      {
        if (entry.decoder instanceof BIContextEncodable)
        {
          simple = (BSimple)((BIContextEncodable)entry.decoder).decodeFromString(encoding, context);
        }
        else
        {
          simple = (BSimple)entry.decoder.decodeFromString(encoding);
        }

        try
        {
          // Intern failures are logged and the uninterned value is still returned. A failure while
          // building the log message is ignored so decoding still succeeds.
          simple = simple.intern();
        }
        catch (Exception e)
        {
          try
          {
            log.log(Level.WARNING, "Failed to intern type " + simple.getType() +
              " for instance " + simple.toString(null), e);
          }
          catch (Exception e2)
          {
          }
        }

        return simple;
      }
    }
  }

  /**
   * Makes a BSimple type with no context.
   *
   * @see #make(Type, String, Context)
   */
  public BSimple make(Type simpleType, String encoding)
    throws Exception
  {
    return make(simpleType, encoding, null);
  }

  /**
   * Class represents information about the decoding method used to generate a particular
   * BSimple object and information about the interning of the BSimple object.
   *
   * Fields in Entry are mutable and thus Entry object should never be exposed
   * outside of this class.
   */
  static class Entry
  {
    Entry(Map<String,BSimple> typeMap, BSimple decoder, int requests)
    {
      this.typeMap = typeMap;
      this.decoder = decoder;
      this.requests = requests;
    }

    /**
     * Map between encoding string and the BSimple that is decoded from the encoding
     */
    Map<String, BSimple> typeMap;

    /**
     * The BSimple instance used to decode the particular type
     */
    BSimple decoder;

    /**
     * The number of times a simple type decode has been requested
     */
    int requests;
  }
}
