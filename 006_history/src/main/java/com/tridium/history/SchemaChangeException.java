/*
 * Unchecked Baja runtime exception with an optional message and no added fields or behavior.
 */
package com.tridium.history;

import javax.baja.sys.BajaRuntimeException;

public class SchemaChangeException  extends BajaRuntimeException
{
  public SchemaChangeException()  { super(); }

  public SchemaChangeException(String msg)  { super(msg); }

  private static final long serialVersionUID = -3350388912145702061L;

}
