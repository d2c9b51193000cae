package javax.baja.naming;

/**
 * The Path interface is implemented by query schemes which represent relative or absolute paths.
 * It does not matter whether the Path is a string or structured path and no assumptions should be
 * made about the path.  A path may have zero names.
 *
 */
public interface Path
{
  /**
   * Get the parent path.
   */
  public Path getParentPath();

  /**
   * Get the number of names in the path.  A return value of zero
   * means the path has no names.
   */
  public int depth();

  /**
   * Return the ith name in the path.
   * @param i index in the path. 0 is the first name in the path.
   */
  public String nameAt(int i);

  /**
   * Return the names which make up the complete path.
   */
  public String[] getNames();

  /**
   * Return the number of backups in a path where depth 1 represents {@code ..}
   * The default implementation returns {@code -1}.
   */
  public default int getBackupDepth()
  {
    // -1 means unknown; replaceBackups treats it like 0 and leaves the query unchanged.
    return -1;
  }
  
  /**
   * Create a new path query from the given body.  The default
   * implementation throws UnsupportedOperationException.
   * 
   * @param body for construction of a new path
   * @return the new path query
   */
  public default OrdQuery makePath(String body)
  {
    // replaceBackups calls this only for paths whose backup depth is above 1, so implementations
    // reporting such depths must override it.
    throw new UnsupportedOperationException();
  }
}
