package javax.baja.spy;

import javax.baja.file.FilePath;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BSpyScheme is the singleton scheme for the BordScheme "spy"
 *
 * @see javax.baja.naming.BOrd
 * @see javax.baja.spy.Spy
 * @see javax.baja.spy.BSpySpace
 */
public class BSpyScheme extends BSpaceScheme
{
  
////////////////////////////////////////////////////////////////////////////
// BOrd
////////////////////////////////////////////////////////////////////////////

/** The singleton instance. */
  public static final BSpyScheme INSTANCE = new BSpyScheme();

  /** This is a singleton and may not be subclassed. */
  private BSpyScheme() { super("spy"); }

  /** Parse the body of a naviagation spy OrdQuery. */
  public OrdQuery parse(String body) { return new FilePath("spy", body); }

  /** Return the BSpySpace type. */
  public Type getSpaceType() { return BSpySpace.TYPE; }

  /** Resolve a spy OrdQuery as a child FilePath of the given Context. */
  public OrdTarget resolve(OrdTarget ctx, OrdQuery q, BSpace space)
  { 
    // Only a super user may resolve a spy ord; a context without a user skips this check.
    if (ctx.getUser() != null && !ctx.getUser().getPermissions().isSuperUser())
    {
      Lexicon lex = Lexicon.make("baja", ctx.getLanguage());
      // The message text is looked up in the user's language.
      throw new UnresolvedException(lex.getText("NonSuperUserUnresolvedSpyOrdException"));
    }
	  // The query must be a FilePath, which is what parse returns.
	  FilePath path = (FilePath)q;
    BSpySpace spy = (BSpySpace)space;
    return new OrdTarget(ctx, spy.resolveSpy(path)); 
  }
  
////////////////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpyScheme.class);  
}
