package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationSessionScheme is an abstract superclass for implementing
 * station session ord schemes.
 */
public abstract class BStationSessionScheme extends BOrdScheme
{
  /**
   * Subclasses supply the scheme id and the default port used for their sessions.
   */
  protected BStationSessionScheme(String id) { super(id); }

  public abstract int getDefaultPort();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStationSessionScheme.class);
}
