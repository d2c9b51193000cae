/*
 * Stand-in for a controller's data recovery service (battery-backed memory, a device not in this
 * tree): it keeps the records of changes made since the last save in a file of the station's folder
 * ("dataRecovery.dat"), hands them back to the component recorder when the service starts, and
 * drops them when a save finishes.
 */
package com.tridium.stubs.dataRecovery;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.io.BIEncodable;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileDataRecoveryService keeps the data recovery records of the station in the file
 * "dataRecovery.dat" of the station's folder. Each record is written whole as soon as it is
 * given, so the records outlive a stop without a save; at start the service hands the records of
 * its own component space to the component recorder, which replays them, and a finished save
 * drops the records written before it started.
 */
@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "true"
  )
})
public class BFileDataRecoveryService
  extends BComponent
  implements BIDataRecoveryService
{
////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code enabled} property: whether the station records and restores its changes
   * with this service.
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileDataRecoveryService.class);

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  @Override
  public Type[] getServiceTypes() { return new Type[] { BIDataRecoveryService.TYPE }; }

  /**
   * Read the records kept in the file and hand those of this service's component space to the
   * component recorder, in the order they were written.
   */
  @Override
  public synchronized void serviceStarted()
    throws Exception
  {
    shuttingDown = false;
    fault = null;
    saveMark = -1;
    file = new File(Sys.getProtectedStationHome(), FILE_NAME);
    List<Record> records = read();
    if (records.isEmpty()) return;

    BComponentSpace space = getComponentSpace();
    String source = sourceName(space);
    BDataRecoveryComponentRecorder recorder = (BDataRecoveryComponentRecorder)getAgents()
      .filter(AgentFilter.is(BDataRecoveryComponentRecorder.TYPE)).getDefault().getInstance();
    int n = 0;
    for (Record r : records)
    {
      if (!r.source.equals(source)) continue;
      recorder.restore(space, r);
      ++n;
    }
    LOG.info("Restored " + n + " data recovery records from " + file);
  }

  @Override
  public synchronized void serviceStopped()
    throws Exception
  {
    shuttingDown = true;
  }

////////////////////////////////////////////////////////////////
// BIDataRecoveryService
////////////////////////////////////////////////////////////////

  @Override
  public boolean isEnabled() { return getEnabled(); }

  @Override
  public boolean append(BIDataRecoverySource source, BIEncodable key, byte[] recordBuffer, int offset, int sz)
  {
    return write(APPEND, source, key, recordBuffer, offset, sz);
  }

  @Override
  public boolean append(BIDataRecoverySource source, BIEncodable key, byte[] recordBuffer)
  {
    return write(APPEND, source, key, recordBuffer, 0, recordBuffer.length);
  }

  @Override
  public boolean update(BIDataRecoverySource source, BIEncodable key, byte[] record, int offset, int sz)
  {
    return write(UPDATE, source, key, record, offset, sz);
  }

  @Override
  public boolean update(BIDataRecoverySource source, BIEncodable key, byte[] recordBuffer)
  {
    return write(UPDATE, source, key, recordBuffer, 0, recordBuffer.length);
  }

  /**
   * Whether the file holds at least one record.
   */
  @Override
  public synchronized boolean hasRecoveryData()
  {
    return file != null && file.length() > 0;
  }

  /**
   * Records written from now on are kept when the save finishes.
   */
  @Override
  public synchronized void saveStarted()
  {
    saveMark = file == null ? 0 : file.length();
  }

  /**
   * Drop the records written before the save started: the saved station holds them.
   */
  @Override
  public synchronized void saveFinished()
  {
    if (file == null || !file.exists() || saveMark < 0) return;
    try
    {
      File tail = new File(file.getPath() + ".tmp");
      try (InputStream in = new FileInputStream(file);
           FileOutputStream out = new FileOutputStream(tail))
      {
        in.skipNBytes(saveMark);
        in.transferTo(out);
      }
      Files.move(tail.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      fault = "Cannot drop saved data recovery records: " + e;
      throw new DataRecoveryServiceInFaultException(fault, e);
    }
    finally
    {
      saveMark = -1;
    }
  }

  /**
   * Keep every record: the station on disk is still the one of the last good save.
   */
  @Override
  public synchronized void saveFailed(Throwable t)
  {
    saveMark = -1;
  }

  /**
   * The shutdown saved the station: changes made while it stops are not recorded.
   */
  @Override
  public synchronized void shutdownStarted()
  {
    shuttingDown = true;
  }

  @Override
  public synchronized String checkForStationFault()
  {
    return fault;
  }

////////////////////////////////////////////////////////////////
// File
////////////////////////////////////////////////////////////////

  /**
   * Write one record to the end of the file in a single write: op, source, key, data.
   */
  private synchronized boolean write(int op, BIDataRecoverySource source, BIEncodable key, byte[] buf, int offset, int sz)
  {
    if (shuttingDown || file == null) return false;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      ByteArrayOutputStream k = new ByteArrayOutputStream();
      key.encode(new DataOutputStream(k));
      out.writeByte(op);
      out.writeUTF(sourceName(source));
      out.writeInt(k.size());
      k.writeTo(out);
      out.writeInt(sz);
      out.write(buf, offset, sz);
      out.flush();
      try (FileOutputStream f = new FileOutputStream(file, true))
      {
        bytes.writeTo(f);
      }
      return true;
    }
    catch (IOException e)
    {
      fault = "Cannot write data recovery record: " + e;
      throw new DataRecoveryServiceInFaultException(fault, e);
    }
  }

  /**
   * Read the records of the file in order; an update replaces the earlier record of the same
   * source and key, which then takes its place at the end. A record cut short at the end of the
   * file is left out.
   */
  private List<Record> read()
    throws IOException
  {
    List<Record> list = new ArrayList<>();
    if (!file.exists()) return list;
    try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
    {
      while (true)
      {
        int op = in.read();
        if (op < 0) break;
        Record r = new Record();
        r.source = in.readUTF();
        r.key = new byte[in.readInt()];
        in.readFully(r.key);
        r.data = new byte[in.readInt()];
        in.readFully(r.data);
        if (op == UPDATE) list.removeIf(x -> x.source.equals(r.source) && Arrays.equals(x.key, r.key));
        list.add(r);
      }
    }
    catch (EOFException e)
    {
      LOG.log(Level.WARNING, "Last data recovery record of " + file + " is incomplete", e);
    }
    return list;
  }

  /**
   * The name a source's records are filed under: the ord of its space in the session.
   */
  private static String sourceName(BIDataRecoverySource source)
  {
    return ((BSpace)source).getOrdInSession().toString();
  }

////////////////////////////////////////////////////////////////
// Record
////////////////////////////////////////////////////////////////

  /**
   * One record read back from the file.
   */
  static final class Record
    implements IDataRecoveryRecord
  {
    @Override
    public byte[] getKey() { return key; }

    @Override
    public byte[] getData() { return data; }

    String source;
    byte[] key;
    byte[] data;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final String FILE_NAME = "dataRecovery.dat";
  private static final int APPEND = 0;
  private static final int UPDATE = 1;
  private static final Logger LOG = Logger.getLogger("sys.dataRecovery");

  private File file;
  private long saveMark = -1;
  private boolean shuttingDown;
  private String fault;
}
