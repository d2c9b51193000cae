package javax.baja.history;

import java.io.File;
import java.util.logging.Logger;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryService is the station's history service: when the service starts
 * it opens the station's history database, kept in the folder
 * {@code history} of the station's folder.
 */
public class BHistoryService
  extends BComponent
  implements BIService
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryService.class);

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return serviceTypes; }

  /**
   * Open the history database of the station.
   */
  public void serviceStarted()
  {
    // Each start makes a new database, which reads every history folder under the station's
    // history folder. One unreadable config makes this throw HistoryException.
    database = new BHistoryDatabase(new File(Sys.getProtectedStationHome(), "history"));
  }

  /**
   * Close the history database: its histories stay in their files.
   */
  public void serviceStopped()
  {
    // Only the reference is dropped. The files stay on disk, and the next start reads them back.
    database = null;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The station's history database, null while the service is stopped.
   */
  public BHistoryDatabase getDatabase()
  {
    return database;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("navOnly/histories.png");

  /** The log of the histories. */
  public static final Logger logger = Logger.getLogger("history");

  private static final Type[] serviceTypes = new Type[] { TYPE };

  /**
   * Volatile, so callers of getDatabase on other threads see the database that start and stop set
   * or clear.
   */
  private volatile BHistoryDatabase database;
}
