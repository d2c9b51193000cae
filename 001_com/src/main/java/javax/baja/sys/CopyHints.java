package javax.baja.sys;

/**
 * CopyHints is passed to newCopy to customize
 * the copy process.
 *
 * @see javax.baja.sys.BValue#newCopy(CopyHints)
 */
public class CopyHints
{

  /**
   * By default, defaults are applied on clone, handles are not swizzled, and no context is set.
   */
  public boolean defaultOnClone  = true;
  public boolean swizzleHandles  = false;
  public Context cx = null; // context used during the copy

  public String toString()
  {
    return "CopyHints defaultOnClone=" + defaultOnClone + " swizzleHandles=" + swizzleHandles;
  }
}
