package javax.baja.web;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAppletModuleCachingType says where the applet of the desktop tools keeps
 * the modules that it downloads: per user, or in a host-wide cache.
 */
public final class BAppletModuleCachingType
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// BFrozenEnum
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * The caching type of the given ordinal.
   */
  public static BAppletModuleCachingType make(int ordinal)
  {
    // Every constant shares the one range of this enum, so asking user's range also finds host.
    return (BAppletModuleCachingType)user.getRange().get(ordinal, false);
  }

  /**
   * The caching type of the given tag.
   */
  public static BAppletModuleCachingType make(String tag)
  {
    return (BAppletModuleCachingType)user.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Java
////////////////////////////////////////////////////////////////

  private BAppletModuleCachingType(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Variants
////////////////////////////////////////////////////////////////

  public static final int USER = 0;
  /**
   * These ordinals are what make(int) accepts; a new variant needs the next ordinal and its own
   * constant.
   */
  public static final int HOST = 1;

  public static final BAppletModuleCachingType user = new BAppletModuleCachingType(USER);
  public static final BAppletModuleCachingType host = new BAppletModuleCachingType(HOST);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAppletModuleCachingType.class);

  /**
   * Java initialises statics in text order, so this must stay below user or it would be null.
   */
  public static final BAppletModuleCachingType DEFAULT = user;
}
