package javax.baja.file.zip;

import java.util.logging.Logger;

import javax.baja.file.FilePath;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;

/**
 * ZipPath is used to navigate through the contents of a zip file
 * or the jars which are used to store the modules in Niagara.
 * 
 */
public class ZipPath
  extends FilePath
{
 
  /** 
   * Construct with the specified ord
   * 
   * @param scheme The particular scheme to use
   * @param ord The ord string to be parsed
   */
  public ZipPath(String scheme, String ord)
  {
    super(scheme, ord);
  }
        
  /** 
   * Construct with the specified ord
   * 
   * @param ord The ord string to be parsed
   */
  public ZipPath(String ord)
  {
    this("zip", ord);
  }

  /**
   * Creates a new ZipPath with this path's scheme.
   */
  @Override
  protected FilePath newInstance(String ord)
  {
    return new ZipPath(getScheme(), ord);
  }
    
  @Override
  public OrdQuery makePath(String query)
  {
    return new ZipPath(query);
  }

  ////////////////////////////////////////////////////////////////
  // FilePath Methods
  ////////////////////////////////////////////////////////////////
  
  /**
   * Leaves the list unchanged; only logs when the query at i and the
   * one following it share the same scheme.
   */
  @Override
  public void normalize(OrdQueryList list, int i)
  {    
    // No queries are merged, so consecutive zip queries stay separate; the check only logs at fine
    // level.
    if (list.isSameScheme(i, i+1))
    {
      logger.fine(() -> "ZipPath#normalize would merge " + list.get(i) + ' ' + list.get(i+1));  
    }
  }  
  
  private static final Logger logger = Logger.getLogger("file");    
}
