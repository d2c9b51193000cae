/*
 * Maps a Java class to an integer access code. boolean, int, long, float and double give 0, 2, 3,
 * 4 and 5; String gives 6; any BObject subtype gives 7; everything else, including the other
 * primitives, gives -1.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BObject;

public class Utils
{
  public static int getTypeAccess(Class<?> cls)
  {
    int typeAccess;
    if(cls.isPrimitive())
    {
      if(cls == boolean.class)
      {
        typeAccess = 0;
      }
      else if(cls == int.class)
      {
        typeAccess = 2;
      }
      else if(cls == long.class)
      {
        typeAccess = 3;
      }
      else if(cls == float.class)
      {
        typeAccess = 4;
      }
      else if(cls == double.class)
      {
        typeAccess = 5;
      }
      else
      {
        typeAccess = -1;
      }
    }
    else if(cls == String.class)
    {
      typeAccess = 6;
    }
    else if(BObject.class.isAssignableFrom(cls))
    {
      typeAccess = 7;
    }
    else
    {
      typeAccess = -1;
    }
    return typeAccess;
  }
}
