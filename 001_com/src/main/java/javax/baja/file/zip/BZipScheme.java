/*
 * Resolves zip: ords by parsing each body into a ZipPath and looking it up in a zip space. A zip
 * file base is first opened into its space, so both base kinds then follow the same steps: an
 * empty or "/" body yields the space itself, and any other body goes through resolveFile.
 */
package javax.baja.file.zip;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BZipScheme resolves zip: ords against a zip file or a zip file space.
 **/
public class BZipScheme
  extends BOrdScheme
{
  /**
   * Private, so callers use INSTANCE; its id "zip" is what parse hands to each ZipPath.
   */
  private BZipScheme() { super("zip"); }

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public static final BZipScheme INSTANCE = new BZipScheme();

  public static final Type TYPE = Sys.loadType(BZipScheme.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Scheme
////////////////////////////////////////////////////////////////

  public OrdQuery parse(String uri) { return new ZipPath(getId(), uri); }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    ZipPath zp = (ZipPath)query;
    String body = zp.getBody();

    if (base.get() instanceof BZipFile)
    {
      BZipSpace zfs = (BZipSpace)((BZipFile)base.get()).open();
      // An empty body and a lone slash both mean the root, so "zip:" and "zip:/" resolve to the
      // space, not a file.
      if (body.isEmpty() || body.equals("/"))
        return new OrdTarget(base, zfs);
      BObject target = (BObject)zfs.resolveFile(zp);
      return new OrdTarget(base, target);
    }

    if (base.get() instanceof BZipSpace)
    {
      BZipSpace zfs = (BZipSpace)base.get();
      if (body.isEmpty() || body.equals("/"))
        return new OrdTarget(base, zfs);
      BObject target = (BObject)zfs.resolveFile(zp);
      return new OrdTarget(base, target);
    }

    // Any base other than a zip file or zip space is rejected, naming its type.
    throw new InvalidOrdBaseException(base.get().getType().toString());
  }
}
