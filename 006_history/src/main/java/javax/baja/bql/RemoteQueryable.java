package javax.baja.bql;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;

/**
 * A table whose query is run by the station that holds its data.
 */
public interface RemoteQueryable
{
  /**
   * Run the query of the given ord where the data lives and answer its result.
   */
  BObject bqlQuery(BOrd ord);
}
