package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * OrdUtil provides Ord related utility methods.
 * 
 */
public final class OrdUtil
{
  private OrdUtil()
  {

  }
  
  /**
   * Replace multi-level .. backups with a sequence of single
   * {@code ..} queries.
   * 
   * @param ord an ord, the result of {@link BOrd#normalize normalize}
   *          would be a preferred parameter
   * @return the initial ord with .. backups replaced
   */
  public static BOrd replaceBackups(BOrd ord)
  {
    OrdQuery[] queries = ord.parse();
    ArrayList<OrdQuery> list = null;
    for (int i = 0; i < queries.length; i++)
    {
      int backupDepth = queries[i] instanceof Path ? ((Path) queries[i]).getBackupDepth() : 0;
      // Where depth == 1 we assume '..' because of the body.
      if (backupDepth > 1)
      {
        if (list == null)
        {
          // The list is created lazily, so an ord without multi-level backups is returned
          // unchanged as the same instance. Its capacity covers the extra queries, and the earlier
          // queries are copied in once.
          list = new ArrayList<>(queries.length + backupDepth - 1);
          list.addAll(Arrays.asList(queries).subList(0, i));
        }
        Path p = (Path) queries[i];
        for (int j = 0; j < backupDepth - 1; j++)
        {
          // A backup depth of n becomes n-1 single ".." queries, and then the rest of the body
          // follows.
          list.add(p.makePath(".."));
        }
        // Every "/.." is stripped from the body, leaving one ".." in front. For example, a depth
        // of 3 gives two ".." queries plus the remainder.
        list.add(p.makePath(queries[i].getBody().replace("/..", "")));
      }
      else if (list != null)
      {
        // After the first expansion, every later query must be copied so that order is kept.
        list.add(queries[i]);
      }
    }
    if (list != null)
    {
      ord = BOrd.make(list.toArray(new OrdQuery[list.size()]));
    }
    return ord;
  }

}
