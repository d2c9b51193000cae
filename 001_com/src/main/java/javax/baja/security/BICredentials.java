package javax.baja.security;

import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Credentials that prove an identity. They travel as bytes: {@link #encodeCredentials(Context)}
 * writes them, {@link #decodeCredentials(byte[], Context)} reads them back.
 */
@NiagaraType
public interface BICredentials
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BICredentials.class);

////////////////////////////////////////////////////////////////
// BICredentials
////////////////////////////////////////////////////////////////

  /**
   * Put these credentials into an array of bytes.
   */
  byte[] encodeCredentials(Context context)
    throws IOException;

  /**
   * Read credentials from bytes written by {@link #encodeCredentials(Context)}. The result need
   * not be of the same type as this object.
   */
  BICredentials decodeCredentials(byte[] bytes, Context context)
    throws IOException;

  /**
   * Whether the given object holds the same credentials as this one.
   */
  boolean equivalent(Object obj);
}
