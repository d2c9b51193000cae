package com.tridium.history.audit;

import java.util.logging.Level;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistoryDeletedException;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * BAuditHistoryService is the history that records audit information in the
 * form of BAuditRecords.  Whenever the auditor is called, this service
 * creates a BAuditRecord and appends it to its history.
 */
public class BAuditHistoryService
  extends BComponent
  implements BIService, Auditor, BIHistorySource, BIRestrictedComponent
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the enabled property */
  public static final javax.baja.sys.Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /** Slot for the history configuration */
  public static final javax.baja.sys.Property historyConfig = newProperty(0,
    new BHistoryConfig(BHistoryId.make("station", "AuditHistory"), BTypeSpec.make("history", "AuditRecord")),
    null);
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig) get(historyConfig); }
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }

  /** Slot for the last history record appended by this service */
  public static final javax.baja.sys.Property lastRecord = newProperty(3, new BStringTrendRecord(), null);
  public BHistoryRecord getLastRecord() { return (BHistoryRecord) get(lastRecord); }
  public void setLastRecord(BHistoryRecord v) { set(lastRecord, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuditHistoryService.class);

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////
  public void serviceStarted()
  {
    // ORing keeps the slot's existing flags and only adds the transient flag.
    setFlags(lastRecord, getFlags(lastRecord) | Flags.TRANSIENT);
  }

  public synchronized void started()
  {
    // This guard makes repeated starts do nothing until serviceStopped clears it.
    if (serviceStarted) return;
    serviceStarted = true;

    setFlags(lastRecord, getFlags(lastRecord) | Flags.TRANSIENT);
    // The record type and id are forced on every start, overwriting any saved values. The id uses
    // the real station name instead of the default "station".
    BHistoryConfig config = getHistoryConfig();
    // the service can only make records of this type
    config.setRecordType(BTypeSpec.make("history", "AuditRecord"));
    // the id of the history can't be changed
    BHistoryId id = BHistoryId.make(Sys.getStation().getStationName(), "AuditHistory");
    config.setId(id);

    if (getEnabled()) startAudit();
  }

////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////

  private BOrd getSourceOrd()
  {
    // get the componentSpace that we are running in.
    BComponentSpace cs = getComponentSpace();
    // Returns null when the service is not in a component space or that space has no session ord.
    if (cs == null) return null;

    // get the base ord for that component space
    BOrd base = cs.getOrdInSession();
    if (base == null) return null;

    // the source ord is then the base followed by the handle ord
    // of this service
    return BOrd.make(base, getHandleOrd());
  }

  private void initHistory() throws ServiceNotFoundException
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    try (HistoryDatabaseConnection conn = db.getDbConnection(null)) {
      initHistory(conn);
    }
    
  }

  /**
   * Creates the history if it is missing, otherwise pushes the current config to it. The source
   * and the local time zone are set again every time.
   */
  private void initHistory(HistoryDatabaseConnection conn) {
    BHistoryConfig config = getHistoryConfig();
    config.setSource(BOrdList.make(getSourceOrd()));
    config.setTimeZone(BTimeZone.getLocal());

    BHistoryId id = config.getId();
    if (!conn.exists(id))
      conn.createHistory(config);
    else
      conn.reconfigureHistory(config);

    history = conn.getHistory(id);
    
    // If reading the last record fails, the failure is only logged, and the history handle set
    // above is still used.
    try
    {
      BHistoryRecord lastRec = conn.getLastRecord(history);
      if (lastRec != null)
        setLastRecord(lastRec);
    }
    catch (Exception e)
    {
      BHistoryService.logger.log(Level.SEVERE, "Could not initialize 'Last Record' property for AuditHistoryService.", e);
    }
  }

////////////////////////////////////////////////////////////////
// Auditing
////////////////////////////////////////////////////////////////

  /**
   * Init the history recorder and set this instance as the global auditor
   */
  private synchronized void startAudit()
  {
    // An init failure is printed, and the service does not install itself as the global auditor.
    try
    {
      initHistory();
      Sys.setAuditor(this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public synchronized void serviceStopped()
  {
    stopAudit();
    serviceStarted = false;
  }

  private synchronized void stopAudit()
  {
    Sys.setAuditor(null);
    history = null;
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return serviceTypes; }

////////////////////////////////////////////////////////////////
// BIRestrictedComponent
////////////////////////////////////////////////////////////////

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
  }

////////////////////////////////////////////////////////////////
// Auditor
////////////////////////////////////////////////////////////////
  /**
   * Appends a record of the audit event to the audit history.  If the
   * history was deleted or not found, it is recreated first.
   */
  @Override
  public synchronized void audit(AuditEvent event)
  {
    if (history == null) return;
    // One record object is reused for every event. setLastRecord stores a copy so later events do
    // not alter the published value.
    if (rec == null)
      rec = BAuditRecord.fromEvent(event);
    else
      rec.setFromEvent(event);
    
    boolean appended = false;
    boolean outOfOrder = false;
    try {
      try (HistorySpaceConnection conn  = ((BHistorySpace)history.getSpace()).getConnection(null)) {
        // The check runs before the append so the timestamp is clamped to the newest stored one,
        // which keeps the history in time order.
        outOfOrder = outOfOrderCheck(rec);
        conn.append(history, rec);
        appended = true;
      }
    }
    catch(HistoryException historyError) {
      // Only a deleted or missing history is recovered. It is recreated and the append is tried
      // once more. Other HistoryExceptions propagate.
      if ((historyError instanceof HistoryDeletedException) || (historyError instanceof HistoryNotFoundException))
      {
        BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        BHistoryDatabase db = service.getDatabase();
        try (HistoryDatabaseConnection conn = db.getDbConnection(null)) {
          initHistory(conn);
          // The check is skipped if the first attempt already adjusted the record, so it is not
          // noted and clamped twice.
          if (!outOfOrder)
            outOfOrderCheck(rec);
          conn.append(history, rec);
          appended = true;
        }
      }
      else
        throw historyError;
    }

    if (appended) {
      setLastRecord((BHistoryRecord) rec.newCopy());
    }
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
   * History configuration may have changed.  Reconfigure the
   * history in the history database.
   */
  public void historyConfigChanged(BHistoryConfig config, javax.baja.sys.Property p)
  {
    // Changes are ignored while the service is not running, or when they belong to a config other
    // than this service's.
    if (!isRunning()) return;
    if (config != getHistoryConfig()) return;

    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = service.getDatabase();
    
    try (HistoryDatabaseConnection conn = db.getDbConnection(null)) {
      conn.reconfigureHistory(getHistoryConfig());
    }
  }


  @Override
  public void changed(javax.baja.sys.Property property, Context context) {
    if (!isRunning()) return;
    // Toggling enabled while running installs or removes the global auditor. Enabling also runs
    // the history init again.
    if (property == enabled)
    {
      if (getEnabled())
        startAudit();
      else
        stopAudit();
    }
  }

  /**
   * Check for a time out-of-order situation.  If the record's timestamp is
   * before the last timestamp in the history, the out-of-order time is noted
   * in the record's operation and its timestamp is set to the last timestamp.
   *
   * @return true if the record was out of order and has been adjusted, false otherwise.
   */
  protected boolean outOfOrderCheck(BAuditRecord auditRec)
  {
    // Any failure, including a Throwable, leaves the record untouched and returns false.
    try
    {
      try (HistorySpaceConnection conn = ((BHistorySpace)history.getSpace()).getConnection(null)) {
        BAbsTime lastTimestamp = conn.getLastTimestamp(history);
        BAbsTime recTimestamp = auditRec.getTimestamp();
  
        // An empty history has a null or null-valued last timestamp, so nothing is adjusted. An
        // equal timestamp is not out of order.
        if ((lastTimestamp != null) && !lastTimestamp.isNull())
        {
          if (recTimestamp.isBefore(lastTimestamp))
          {
            StringBuffer sb = new StringBuffer();
            sb.append(auditRec.getOperation()).append(" ");
            // Get timestamp facets for proper time format
            BHistoryConfig config = getHistoryConfig();
            BFacets facets = null;
            // Errors while building the facets are ignored, so facets may still be null when the
            // time is formatted.
            try {
              facets = (BFacets) config.get("timestampFacets");
              BTimeZone timeZone = config.getTimeZone();
              if (facets != null) {
                facets = BFacets.make(facets, "TimeZone", timeZone);
              }
              else {
                facets = BFacets.make("TimeZone", timeZone);
              }
              facets = BFacets.make(facets, "showSeconds", BBoolean.TRUE);
            }
            catch (Exception ignored) { }
            // For example, if the last stored record is at 10:05 and this one is at 10:03, the
            // operation text records 10:03 and the record is stamped 10:05.
            sb.append(lex.getText("log.append.outOfOrder", new Object[]{recTimestamp.toString(facets)}));
            auditRec.setOperation(sb.toString());
            auditRec.setTimestamp(lastTimestamp);

            return true;
          }
        }
      }
    }
    catch (Throwable ignored) { }

    return false;
  }

  /** Get the icon for the audit history service */
  public BIcon getIcon()  { return icon; }
  private static final BIcon icon = BIcon.std("navOnly/histories.png");

  private static javax.baja.util.Lexicon lex = javax.baja.util.Lexicon.make("history");

  /**
   * Set by started and cleared by serviceStopped.
   */
  private boolean serviceStarted = false;
  
  private static Type[] serviceTypes = new Type[] {
          TYPE
  };
  
  private BAuditRecord rec;
  
  /**
   * Null after stopAudit.
   */
  private BIHistory    history;
}
