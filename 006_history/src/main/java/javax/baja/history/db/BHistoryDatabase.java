package javax.baja.history.db;

import com.tridium.history.BLocalHistory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BHistoryDatabase is the station's own history space. It keeps each history
 * in a folder of its own, {@code <dir>/<device>/<history>/}: the history's
 * config in {@code config.bog} and its records, one after another in the
 * order they were appended, in {@code records} (each written by
 * {@link BHistoryRecord#write}). The histories are read back from the folders
 * when the database is made, so they outlive a restart of the station.
 */
public class BHistoryDatabase
  extends BHistorySpace
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Open the database kept in the given folder, reading the histories it holds.
   */
  public BHistoryDatabase(File dir)
  {
    super("history", LexiconText.make("history", "histories"));
    this.dir = dir;
    // listFiles returns null when the folder is missing or unreadable, so the database starts
    // empty. Plain files beside the device folders are ignored.
    File[] devices = dir.listFiles(File::isDirectory);
    if (devices == null) return;
    for (File device : devices)
    {
      File[] folders = device.listFiles(File::isDirectory);
      if (folders == null) continue;
      for (File folder : folders)
      {
        File configFile = new File(folder, CONFIG);
        // A folder without config.bog is skipped rather than stopping the load.
        if (!configFile.isFile()) continue;
        try
        {
          // A document that is not a BHistoryConfig throws ClassCastException, which is caught
          // below.
          BHistoryConfig config = (BHistoryConfig) new ValueDocDecoder(configFile).decodeDocument();
          // Keyed by the id inside the config. Later file access goes through folder(id), which is
          // built from that id's device and history names.
          histories.put(config.getId(), new BLocalHistory(this, config));
        }
        catch (Exception e)
        {
          // One unreadable config stops the whole load, and no database is made.
          throw new HistoryException("Cannot read history config " + configFile + ": " + e);
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  public BOrd getOrdInSession()
  {
    return BOrd.make("history:");
  }

  public HistorySpaceConnection getConnection(Context cx)
  {
    return getDbConnection(cx);
  }

  /**
   * Open a connection to the database; the caller closes it.
   */
  public HistoryDatabaseConnection getDbConnection(Context cx)
  {
    // A new connection is made on each call. It holds only this database.
    return new HistoryDatabaseConnection(this);
  }

////////////////////////////////////////////////////////////////
// Configs
////////////////////////////////////////////////////////////////

  /**
   * The config of the history as the database holds it.
   */
  public BHistoryConfig getConfig(BHistoryId id)
  {
    return history(id).getConfig();
  }

  /**
   * Replace the stored config of the history of the config's id.
   */
  public void setConfig(BHistoryConfig config)
  {
    // Looked up first, so an unknown id throws HistoryNotFoundException before anything is
    // written.
    BLocalHistory history = history(config.getId());
    // The file is written before the in-memory config changes. If the write throws, the history
    // keeps its old config.
    writeConfig(config);
    history.setConfig(config);
  }

////////////////////////////////////////////////////////////////
// Histories
////////////////////////////////////////////////////////////////

  synchronized BLocalHistory[] getHistories()
  {
    // A snapshot in insertion order: load order, then creation order. Later creates do not change
    // it.
    return histories.values().toArray(new BLocalHistory[histories.size()]);
  }

  /**
   * Returns null for an unknown id, where history() throws instead.
   */
  synchronized BLocalHistory getHistory(BHistoryId id)
  {
    return histories.get(id);
  }

  synchronized BLocalHistory history(BHistoryId id)
  {
    BLocalHistory history = histories.get(id);
    if (history == null) throw new HistoryNotFoundException("No history " + id);
    return history;
  }

  synchronized BLocalHistory create(BHistoryConfig config)
  {
    BHistoryId id = config.getId();
    // A duplicate id is rejected before any file is touched.
    if (histories.containsKey(id)) throw new HistoryException("History exists: " + id);
    folder(id).mkdirs();
    writeConfig(config);
    try
    {
      // Opening without append truncates, so a new history starts with an empty records file.
      new FileOutputStream(new File(folder(id), RECORDS)).close();
    }
    catch (IOException e)
    {
      throw new HistoryException("Cannot create history " + id + ": " + e);
    }
    BLocalHistory history = new BLocalHistory(this, config);
    // Registered only after both files are written, so a failure above leaves no entry.
    histories.put(id, history);
    return history;
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  /**
   * The records of the history, in the order they were appended.
   */
  public synchronized List<BHistoryRecord> readRecords(BLocalHistory history)
  {
    List<BHistoryRecord> records = new ArrayList<>();
    BHistoryConfig config = history.getConfig();
    File file = new File(folder(config.getId()), RECORDS);
    // The whole file is read on every call, so the cost grows with the number of records. A
    // missing file lands in the catch below.
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
    {
      while (true)
      {
        // A new record for each read, so each list entry is its own instance.
        BHistoryRecord record = config.makeRecord();
        try
        {
          record.read(in);
        }
        catch (EOFException e)
        {
          // End of file ends the list. A record cut off partway also throws EOFException, so it is
          // dropped without an error.
          return records;
        }
        records.add(record);
      }
    }
    catch (IOException e)
    {
      throw new HistoryException("Cannot read history " + config.getId() + ": " + e);
    }
  }

  synchronized void append(BLocalHistory history, BHistoryRecord record)
  {
    File file = new File(folder(history.getId()), RECORDS);
    // the record is encoded whole before it is appended, so one that fails to encode leaves the
    // file as it was
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Append mode adds at the end. The lock keeps records in the order of the calls.
    try (FileOutputStream out = new FileOutputStream(file, true))
    {
      record.write(new DataOutputStream(bytes));
      out.write(bytes.toByteArray());
    }
    catch (IOException e)
    {
      throw new HistoryException("Cannot append to history " + history.getId() + ": " + e);
    }
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  private File folder(BHistoryId id)
  {
    // The names are used as folder names as they stand. Device "d1" with history "temp" maps to
    // <dir>/d1/temp.
    return new File(new File(dir, id.getDeviceName()), id.getHistoryName());
  }

  private void writeConfig(BHistoryConfig config)
  {
    // The encoder is closed even when encoding throws.
    try (ValueDocEncoder encoder = new ValueDocEncoder(new File(folder(config.getId()), CONFIG)))
    {
      encoder.encodeDocument(config);
    }
    catch (IOException e)
    {
      throw new HistoryException("Cannot write history config " + config.getId() + ": " + e);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);

  private static final String CONFIG = "config.bog";
  private static final String RECORDS = "records";

  private final File dir;
  /**
   * Every access outside the constructor goes through a synchronized method of this object.
   */
  private final Map<BHistoryId, BLocalHistory> histories = new LinkedHashMap<>();
}
