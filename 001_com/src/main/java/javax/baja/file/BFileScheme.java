package javax.baja.file;

import java.io.File;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BNavContainer;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileScheme is the file: scheme used to resolve a file path
 * to a BFileSpace and file within that space.
 * <p>
 * Examples:
 * <ul>
 * <li>file:^doc</li>
 * <li>file:^
 * <li>file:c:/foo
 * <li>file:/c:/foo/
 * <li>file:/c:%5Cfoo%5Cbar.txt
 * <li>file:dist/%20foo/bar
 * </ul>
 *
 */
public class BFileScheme
  extends BSpaceScheme
{ 

/*
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
*/

  protected BFileScheme(String id) 
  { 
    super(id); 
  }  

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  public OrdQuery parse(String body)
  {
    return new FilePath(getId(), body);
  }

////////////////////////////////////////////////////////////////
// SpaceScheme
////////////////////////////////////////////////////////////////    

  public Type getSpaceType()
  {
    return BFileSpace.TYPE;
  }

////////////////////////////////////////////////////////////////
// OrdScheme
////////////////////////////////////////////////////////////////

  /**
   * Resolve the query's target using this space scheme.
   */
  public OrdTarget resolve(OrdTarget target, OrdQuery query) 
    throws SyntaxException, UnresolvedException
  {
    BObject obj = target.get();
    BISession session = toSession(obj);

    // see if session has a space child using the scheme name
    BSpace space;
    // A target that is already a file space is used directly; otherwise the space is looked up as
    // a nav child of the session named by the scheme id.
    if (obj instanceof BIFileSpace)
      space = (BSpace)obj; 
    else
      space = (BSpace)session.getNavChild(getId());
    
    // if we didn't find one, create one
    // just in case a separate thread created the same space string, trap and recover
    if (space == null)
    {
      try
      {
        space = makeSpaceForSession(session);
        ((BNavContainer)session).addNavChild(space);
      }
      catch(RuntimeException e)
      {
        space = (BSpace)session.getNavChild(getId());
        if (space == null)
          throw e;
      }
    }
    return resolve(target, query, space);
  }

  /**
   * When we already have the space for the session.
   */
  public OrdTarget resolve(OrdTarget target, OrdQuery query, BSpace space)
  {
    FilePath scheme = (FilePath)query;
    BFileSpace fs = (BFileSpace)space;
    String body = scheme.getBody();
    // An empty body or "/" resolves to the file space itself, not to a file.
    if (body.equals("") || body.equals("/"))
      return new OrdTarget(target, fs);

    // Station-home paths are rewritten only before the station has started; after start, "^" and
    // "^^" resolve in the normal way.
    if (!Sys.isStationStarted())
      if (scheme.isStationHomeAbsolute() || scheme.isProtectedStationHomeAbsolute())
      {
        BOrd ord = target.getOrd();
        // When the target's ord is the file query itself, the space node's ord in host is used so
        // the stations path can be found.
        if (ord.toString().equals(scheme.toString()))
        {
          // if ord is a BISpaceNode, use ord in host
          BObject t = target.get();
          if (t instanceof BISpaceNode)
            ord = ((BISpaceNode)t).getOrdInHost();
        }

        scheme = localizeStationPath(ord, scheme);
      }
    return new OrdTarget(target, (BObject)fs.resolveFile(scheme));
  }  

  /**
   * FilePath, the OrdQuery for this scheme, does not know the context in which it will be used.  
   *
   * For 'station home' relative paths, "^" and "^^",
   * the current context of the station is needed to resolve these
   * parts of the file path.  This method is called when those parts of the 
   * path are encountered, and the original target ord and original file 
   * path are both available.  Those are the parameters being passed
   * to this method.
   *
   * First this method will determine if the station component of the 
   * original ord is of the 'stations/' naming convention.  If it is, then 
   * its safe to assume that the parent dir of stations is the local
   * station home.
   *
   * One other thing to consider. This method will only assume local station home
   * context while the Sys.isStationStarted() == false.  After the station
   * has been started, the normal use of 'station home' relative paths, "^" and 
   * "^^", will be used.
   *
   *
   * @param ord the original ord being resolved casued the current scheme to 
   * have the opportunity to perform relative file resolution
   * @param filePath the original file path given to resolve the remote file space
   * resource, on the remote host system, played out as a FilePath
   *
   * @return the resolved file path with the 'station home' relative parts of the 
   * path resolved to an absolute path
   */
  public static FilePath localizeStationPath(BOrd ord, FilePath filePath)
  {
    // Returns the given path unchanged when ord is null or no matching stations directory is
    // found.
    FilePath ret = filePath;
    if (ord != null)
    {
      File currentStations = BFileSystem.INSTANCE.pathToLocalFile(new FilePath("~stations"));
      for (OrdQuery query : ord.parse())
      {
        if (query instanceof FilePath)
        {
          FilePath op = (FilePath)query;
          FilePath current = op;
          FilePath stationHome = op.getParent();

          while (stationHome != null)
          {
            // Walks up from the ord's file path until an ancestor named "stations" is found;
            // current is then the child just below it, taken as the station directory.
            if (stationHome.getName().equals("stations"))
            {
              File stationsFile = null;
              try
              {
                stationsFile = BFileSystem.INSTANCE.pathToLocalFile(stationHome);
              }
              catch(Exception ignore)
              {
              }
              // we have our local station file, and an ord with a 'stations' component
              if (currentStations.equals(stationsFile))
              {
                String filePathBody = filePath.getBody();
                if (filePath.isStationHomeAbsolute())
                {
                  // For body "^" (length 1) the caret becomes "<stationDir>/shared" with no
                  // trailing slash; for "^foo" it becomes "<stationDir>/shared/foo". Only the
                  // first caret is replaced.
                  filePathBody = filePathBody.replaceFirst("\\^",
                    current.getBody() + "/shared" + (filePathBody.length() != 1 ? "/" : ""));
                }
                else if (filePath.isProtectedStationHomeAbsolute())
                {
                  // "^^" maps to the station directory itself, with no "/shared" part; a body of
                  // exactly "^^" gets no trailing slash.
                  filePathBody = filePathBody.replaceFirst("\\^\\^",
                    current.getBody() + (filePathBody.length() != 2 ? "/" : ""));
                }

                ret = new FilePath(filePath.getScheme(), filePathBody);
                break;
              }
            }
            current = stationHome;
            stationHome = stationHome.getParent();
          }
         
          // Only the first FilePath query in the ord is examined, whether or not a stations
          // ancestor was found.
          break;
        }
      }       
    }
    return ret;
  }
  
////////////////////////////////////////////////////////////////
// Statics
//////////////////////////////////////////////////////////////// 

  public Type getType() { return TYPE; }
  public static final BFileScheme INSTANCE = new BFileScheme("file");

  public static final Type TYPE = Sys.loadType(BFileScheme.class);
}
