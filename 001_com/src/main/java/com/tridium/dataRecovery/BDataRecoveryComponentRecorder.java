/*
 * Records component changes in a data recovery service and replays them into a component space.
 * isEventCritical filters events, and record turns each accepted event into a payload keyed by the
 * event and hands it to the service through append or update. restore decodes that key back into
 * an event, finds its target in the space and reapplies the change from the payload.
 * dataRecoverySpy groups stored records by event to build a size report. The service reference and
 * the program object counters are shared: record updates the counters and the spy reads them, and
 * each payload layout written by record must match what restore reads.
 */
package com.tridium.dataRecovery;

import com.tridium.sys.Nre;
import com.tridium.sys.service.ServiceManager;
import com.tridium.util.ValueByteBuffer;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.BIAgent;
import javax.baja.category.BCategoryMask;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPassword;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BDataRecoveryComponentRecorder performs the record and restore functionality related to recording component
 * changes to the data recovery service as well as reporting on both.
 */
public class BDataRecoveryComponentRecorder
  extends BObject
  implements BIAgent
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDataRecoveryComponentRecorder.class);

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor/Properties
////////////////////////////////////////////////////////////////

  public final void setDataRecoveryService(BIDataRecoveryService service)
  {
    // The service set here is read by isEventCritical and record; while it is null,
    // isEventCritical rejects every event.
    this.service = service;
  }

  public final BIDataRecoveryService getDataRecoveryService()
  {
    return this.service;
  }

////////////////////////////////////////////////////////////////
// DataRecoveryService
////////////////////////////////////////////////////////////////

  /**
   * Returns true if this a critical event that should be recorded in data recovery, or false if the
   * event should not be recorded in data recovery.
   * <p>
   * The specified BComplex is the direct parent of the slot being changed.
   *
   * @param eventId the event id of the component event.
   * @param complex the parent complex of the slot being changed.
   * @param slot the slot being changed, or null.
   * @param eventFlags the flags associated with the event.
   * @param cx the context optionally identifying a source of the event.
   */
  public boolean isEventCritical(int eventId, BComplex complex, Slot slot, int eventFlags, Context cx)
  {
    // The field is read once, so the null check and the later calls use the same reference even if
    // setDataRecoveryService runs in between.
    BIDataRecoveryService service = this.service;
    if (service == null) return false;            // no service

    if (!service.isEnabled()) return false;       // if data recovery is disabled

    // Identity comparison; SKIP_CRITICAL_CX overrides equals to identity, so only that exact
    // instance skips recording.
    if (cx == SKIP_CRITICAL_CX) return false;     // context is conditionally ignored

    // Ids 5, 8 and 9 have no case in record or restore and map to the plain LOG in both logger
    // tables.
    if (eventId == 5 || eventId == 8 || eventId == 9)
      return false;  // these events are never recorded

    BComponent pc = complex.getParentComponent();
    if (pc == null) return false;              // if parent not installed

    BComponentSpace cs = pc.getComponentSpace();
    if (cs == null) return false;               // if parent not in a component space

    if (slot != null)
    {
      // These tests use the flags carried by the event, not flags read back from the slot.
      if ((eventFlags & Flags.TRANSIENT) != 0)
        return false;  // ignore transient slots

      if ((eventFlags & Flags.NON_CRITICAL) != 0)
        return false;  // ignore non-critical slots

      // The link target flag only suppresses change events; adds, removes, renames and flag changes on such
      // slots are still recorded.
      if (((eventFlags & Flags.LINK_TARGET) != 0) && (eventId == 0))
        return false;  // ignore changes of link target slots
    }

    // Only the slot holding this complex in its direct parent is examined; ancestors further up
    // are not checked here.
    BComplex parent = complex.getParent();
    Property propInParent = complex.getPropertyInParent();
    // A complex held in a transient or non-critical parent slot is skipped along with all of its
    // own slots.
    if ((parent != null) && (propInParent != null))
    {
      int slotFlags = parent.getFlags(propInParent);
      if ((slotFlags & Flags.TRANSIENT) != 0)
        return false;  // ignore transient parent slots

      if ((slotFlags & Flags.NON_CRITICAL) != 0)
        return false;  // ignore non-critical parent slots
    }

    // never record reversible passwords
    if (((eventId == 0) ||
      (eventId == 1) ||
      (eventId == 2) ||
      (eventId == 3) ||
      (eventId == 6) ||
      (eventId == 7)) &&
      (slot != null) && slot.isProperty())
    {
      // The value is read from complex at the time of the check, so any password slot whose
      // encoder reports itself reversible is skipped for each of the listed ids.
      Property prop = slot.asProperty();
      Type type = prop.getType();
      if (type.is(BPassword.TYPE))
      {
        // do a cheap reversibility check
        BPassword password = (BPassword)complex.get(prop);
        if (password.getPasswordEncoder().isReversible()) return false;
      }
    }
    return true;
  }

  /**
   * Record the specified event in the data recovery service.
   *
   * @param event the component event to record.
   * @param cx the context from the component event.
   */
  public void record(BDataRecoveryComponentEvent event, Context cx)
  {
    // log starts as LOG so both catch blocks have a logger even when a failure happens before the
    // per-id logger is chosen.
    Logger log = LOG;
    try
    {
      int id = event.getId();
      BComplex complex = event.getComplex((BObject)service);
      BComponent pc = complex.getParentComponent();
      // isEventCritical already rejects events without a parent component; the assert is only
      // checked when assertions are enabled.
      assert (pc != null);

      BComponentSpace cs = pc.getComponentSpace();

      // An id outside 0 to 10 throws ArrayIndexOutOfBoundsException here, which the Throwable
      // catch logs as SEVERE and swallows.
      log = RECORD_LOGS[id];
      boolean fine = log.isLoggable(Level.FINE);

      boolean isProgramObj = false;
      // The program type lookup only runs when statistics or program logging are on, so ordinary
      // events skip it.
      if (PROG_OBJ_STATS || PROG_OBJ_LOG.isLoggable(Level.FINE))
      {
        try
        {
          // The type info is cached in a static field on first use; any exception from the lookup
          // or the type test is swallowed, and the event is still recorded without program
          // tagging.
          if (PROG_OBJ_TYPE_INFO == null)
          {
            PROG_OBJ_TYPE_INFO = BTypeSpec.make("program", "Program").getTypeInfo();
          }

          if (complex.getType().is(PROG_OBJ_TYPE_INFO))
          {
            // statistics are only gathered when enabled
            isProgramObj = PROG_OBJ_STATS;
            // Program object events can be routed to PROG_OBJ_LOG at FINE even when statistics are
            // off.
            if (PROG_OBJ_LOG.isLoggable(Level.FINE))
            {
              log = PROG_OBJ_LOG;
              fine = true;
            }
          }
        }
        catch (Exception x)
        {
          // ignore
        }
      }

      BIDataRecoveryService service = this.service;
      // Ids 0, 4, 6, 7 and 10 are sent with service.update, while ids 1, 2 and 3 go through
      // service.append.
      switch (id)
      {
        case 0:
          if (fine)
            log.fine("Recording component event '" + event + "'");

          ByteBuffer value = encodeValue(event.getValue());
          int valueLength = value.getLength();
          service.update(cs, event, value.getBytes(), 0, valueLength);

          // Only this case bumps the change counters, so the change averages in the spy cover id 0
          // events alone.
          if (isProgramObj)
          {
            this.totalProgObjEvents++;
            this.progObjChangedEvents++;

            // Example: a 12 byte value with an event encoding of 30 bytes adds 42 to both the
            // total and the change data sizes.
            int dataSize = valueLength + event.getEncodingLen();
            this.totalProgObjDataSize += dataSize;
            this.progObjChangedEventDataSize += dataSize;

          }
          break;

        case 1:
          if (fine)
            log.fine("Recording component event '" + event + "'");

          // Payload layout is int flags, then facets, then value; restore reads the same three
          // items in the same order.
          ValueByteBuffer valueBB = ValueByteBuffer.make();
          valueBB.writeInt(event.getFlags());
          valueBB.encode(event.getFacets());
          valueBB.encode(event.getValue());
          int valueBBLength = valueBB.getLength();
          service.append(cs, event, valueBB.getBytes(), 0, valueBBLength);

          if (isProgramObj)
          {
            this.totalProgObjEvents++;

            this.totalProgObjDataSize += valueBBLength + event.getEncodingLen();
          }
          break;

        case 2:
          if (fine)
            log.fine("Recording component event '" + event + "'");
          // A removal needs no payload, so the shared zero-length array is sent.
          service.append(cs, event, EMPTY_DATA);

          if (isProgramObj)
          {
            this.totalProgObjEvents++;

            this.totalProgObjDataSize += event.getEncodingLen();
          }
          break;

        case 3:
          if (fine)
            log.fine("Recording component event '" + event + "'");

          // The old name is wrapped as a BString so restore can read it back with decodeValue and
          // a cast.
          value = encodeValue(BString.make(event.getOldSlotName()));
          valueLength = value.getLength();
          service.append(cs, event, value.getBytes(), 0, valueLength);

          if (isProgramObj)
          {
            this.totalProgObjEvents++;

            this.totalProgObjDataSize += valueLength + event.getEncodingLen();
          }
          break;

        case 4:
          if (fine)
            log.fine("Recording component event '" + event + "'");

          Property[] props = event.getDynamicProperties();

          // exclude transient slots
          int numProps = 0;
          // Two passes are needed because the count of non-transient properties is written before
          // the names.
          for (Property prop : props)
          {
            if (!Flags.isTransient(complex, prop))
            {
              numProps++;
            }
          }
          // If every dynamic property is transient, nothing is sent to the service and the
          // counters are left unchanged.
          if (numProps == 0)
          {
            break;
          }

          // Layout is an int count followed by UTF names; for properties a, b (transient) and c it
          // writes 2, "a", "c".
          ByteBuffer bytes = new ByteBuffer();
          bytes.writeInt(numProps);
          for(Property prop : props)
          {
            if (!Flags.isTransient(complex, prop))
            {
              bytes.writeUTF(prop.getName());
            }
          }

          int bytesLength = bytes.getLength();
          service.update(cs, event, bytes.getBytes(), 0, bytesLength);

          if (isProgramObj)
          {
            this.totalProgObjEvents++;

            this.totalProgObjDataSize += bytesLength + event.getEncodingLen();
          }
          break;

        case 6:
          if (fine)
            log.fine("Recording component event '" + event + "'");

          // The payload is only the four byte flags int, matching the readInt in restore.
          ByteBuffer flagsBB = new ByteBuffer();
          flagsBB.writeInt(event.getFlags());
          int flagsBBLength = flagsBB.getLength();
          service.update(cs, event, flagsBB.getBytes(), 0, flagsBBLength);

          if (isProgramObj)
          {
            this.totalProgObjEvents++;

            this.totalProgObjDataSize += flagsBBLength + event.getEncodingLen();
          }
          break;

        case 7:
          if (fine)
            log.fine("Recording component event '" + event + "'");

          ByteBuffer facetsBB = encodeValue(event.getFacets());
          int facetsBBLength = facetsBB.getLength();
          service.update(cs, event, facetsBB.getBytes(), 0, facetsBBLength);

          if (isProgramObj)
          {
            this.totalProgObjEvents++;

            this.totalProgObjDataSize += facetsBBLength + event.getEncodingLen();
          }
          break;

        case 10:
          // The category mask comes from the event, not from a slot, and restore applies it to the
          // whole component.
          BCategoryMask mask = event.getCategoryMask();

          if (fine)
            log.fine("Recording component event '" + event + "'");
          ByteBuffer maskBB = encodeValue(mask);
          int maskBBLength = maskBB.getLength();
          service.update(cs, event, maskBB.getBytes(), 0, maskBBLength);

          if (isProgramObj)
          {
            this.totalProgObjEvents++;

            this.totalProgObjDataSize += maskBBLength + event.getEncodingLen();
          }
          break;

        // Ids 5, 8, 9 and any other unhandled id are dropped without a log entry.
        default:
          break;
      }
    }
    catch (DataRecoveryServiceInFaultException dsife)
    {
      try
      {
        // The lookup runs privileged so it is allowed whatever code is on the caller's stack. The
        // manager is called with a null recorder for this service, and the warning below reports
        // that recording stops; any failure of that call is swallowed so the warning is still
        // logged.
        AccessController.doPrivileged(new PrivilegedAction<ServiceManager>()
        {
          @Override
          public ServiceManager run()
          {
            return Nre.getServiceManager();
          }
        }).addDataRecoveryComponentRecorder(this.service, null);

      }
      catch (Throwable t)
      {
        // ignore
      }
      // log here is LOG, the per-id logger or PROG_OBJ_LOG, depending on how far the try got.
      log.log(Level.WARNING, "DataRecoveryService in fault, could not append component event " + event + ". Stopped data recovery component recording." , dsife );
    }
    catch (Throwable t)
    {
      // log error, but never fail
      log.log(Level.SEVERE, "DataRecoveryService could not record component event '" + event + "'", t);
    }
  }

  /**
   * Restore the specified event record plus key.
   *
   * @param cs the component space to restore into.
   * @param record the component event record to restore.
   * @return true if the record was handled, including when its target could not be resolved or
   *   its slot already exists, false if the record holds an unexpected event.
   * @throws Exception if restoring the record failed for any other reason.
   */
  public boolean restore(BComponentSpace cs, IDataRecoveryRecord record)
    throws Exception
  {
    // Declared outside the try so the catch blocks can name the event; it stays null if the key
    // could not be decoded.
    BDataRecoveryComponentEvent event = null;
    Logger log = LOG;
    try
    {
      byte[] key = record.getKey();
      ByteBuffer bb = new ByteBuffer(key);

      // The record key is the encoded event itself, and DEFAULT serves only as the decoder.
      event = (BDataRecoveryComponentEvent) BDataRecoveryComponentEvent.DEFAULT.decode(bb);

      byte[] data = record.getData();

      // An UnresolvedException thrown while resolving is caught below, and the record then counts
      // as handled.
      BComplex complex = event.getComplex(cs);

      int id = event.getId();
      // The same id bounds as in record apply; an id outside the table throws, and the Exception
      // catch logs it and rethrows it.
      log = RESTORE_LOGS[id];

      // Unlike record, only logging is considered here; restore never touches the statistics
      // counters.
      if (PROG_OBJ_LOG.isLoggable(Level.FINE))
      {
        try
        {
          if (PROG_OBJ_TYPE_INFO == null)
          {
            PROG_OBJ_TYPE_INFO = BTypeSpec.make("program", "Program").getTypeInfo();
          }

          boolean isProgramObj = complex.getType().is(PROG_OBJ_TYPE_INFO);
          if (isProgramObj)
          {
            log = PROG_OBJ_LOG;
          }
        }
        catch (Exception x)
        {
          // ignore
        }
      }

      switch (event.getId())
      {
        case 0:
        {
          BValue value = decodeValue(data);
          if (log.isLoggable(Level.FINE))
            log.fine("Restoring component event '" + event.toString(null) + " val=" + value.toString(null) + "'");

          // The value was written by record case 0 with encodeValue and is set on the slot by its
          // name.
          complex.set(event.getSlotName(), value);
          return true;
        }

        case 1:
        {
          // Read order must mirror record case 1: flags int, facets, then value.
          ValueByteBuffer valueBB = ValueByteBuffer.make(data);

          int flags = valueBB.readInt();
          BFacets facets = (BFacets)valueBB.decode();
          BValue value = (BValue)valueBB.decode();

          if (log.isLoggable(Level.FINE))
            log.fine("Restoring component event '" + event.toString(null) +
                     " val=" + value.toString(null) + " flags=" + Flags.toDisplayString(flags, null) + " facets=" + facets.toString(null) + "'");

          // If the slot already exists, the DuplicateSlotException is caught below and true is
          // returned.
          complex.asComponent().add(event.getSlotName(), value, flags, facets, null);
          return true;
        }

        case 2:
          if (log.isLoggable(Level.FINE))
            log.fine("Restoring component event '" + event.toString(null) + "'");

          complex.asComponent().remove(event.getSlotName());
          return true;

        case 3:
          // The payload is the BString written by record case 3; the property is looked up by its
          // old name and renamed to the event's slot name.
          String oldSlotName = ((BString)decodeValue(data)).getString();

          if (log.isLoggable(Level.FINE))
            log.fine("Restoring component event '" + event.toString(null) +
               " oldSlotName=" + oldSlotName + "'");

          complex.asComponent().rename(complex.getProperty(oldSlotName), event.getSlotName());
          return true;

        case 4:
          // The payload is a count followed by names, so names are read in the stored order to
          // rebuild the reorder array.
          bb = new ByteBuffer(data);
          int len = bb.readInt();
          Property[] props = new Property[len];
          for(int i=0; i<len; i++)
            props[i] = complex.getProperty(bb.readUTF());

          if (log.isLoggable(Level.FINE))
            log.fine("Restoring component event '" + event.toString(null) + " props=" + new Array(props).toString() + "'");

          complex.asComponent().reorder(props);
          return true;

        case 6:
          // The flags int written by record case 6.
          int flags = new ByteBuffer(data).readInt();

          Slot slot = complex.getSlot(event.getSlotName());

          // If the link target flag is set but the slot does not have any active links, clear the flag.
          if ((flags & Flags.LINK_TARGET) != 0)
          {
            boolean hasActiveLinks = false;
            try
            {
              // If reading the links throws, hasActiveLinks stays false and the flag is cleared.
              BLink[] links = complex.asComponent().getLinks(slot);
              int numLinks = (links == null ? 0 : links.length);
              for (int i = 0; i < numLinks; ++i)
              {
                if (links[i].isActive())
                {
                  hasActiveLinks = true;
                  break;
                }
              }
            }
            catch (Throwable t)
            {
              // ignore
            }
            if (!hasActiveLinks)
            {
              // Example: stored flags of LINK_TARGET plus one other flag, with no active link,
              // leave only the other flag.
              flags &= ~Flags.LINK_TARGET;
            }
          }

          if (log.isLoggable(Level.FINE))
            log.fine("Restoring component event '" + event.toString(null) + " flags=" + Flags.toDisplayString(flags, null) + "'");

          complex.setFlags(slot, flags);
          return true;

        case 7:
          // Decodes the facets written by record case 7 and applies them to the named slot.
          BFacets facets = (BFacets)decodeValue(data);

          if (log.isLoggable(Level.FINE))
            log.fine("Restoring component event '" + event.toString(null) + " facets=" + facets.toString(null) + "'");

          complex.asComponent().setFacets(complex.getSlot(event.getSlotName()), facets);
          return true;

        case 10:
          BCategoryMask mask = (BCategoryMask)decodeValue(data);

          if (log.isLoggable(Level.FINE))
            log.fine("Restoring component event '" + event.toString(null) + " mask=" + mask.toString(null) + "'");

          // The event's slot name plays no part here; the mask goes to the component itself.
          complex.asComponent().setCategoryMask(mask, null);
          return true;

        default:
          // This record holds an id restore cannot apply, so it is logged as SEVERE and false is
          // returned.
          log.severe("DataRecoveryService could not restore unexpected component event '" + event + "'");
          break;
      }
      return false; // no op
    }
    catch (UnresolvedException ue)
    {
      // unresolvable targets are expected while restoring and are only logged at fine level
      if (log.isLoggable(Level.FINE))
        log.log(Level.FINE, "DataRecoveryService could not restore component event '" + event + "'", ue);

      return true;
    }
    catch (DuplicateSlotException dse)
    {
      // duplicate slots are expected while restoring and are only logged at fine level
      if (log.isLoggable(Level.FINE))
        log.log(Level.FINE, "DataRecoveryService could not restore component event '" + event + "'", dse);

      return true;
    }
    catch (Exception e)
    {
      // all other exceptions indicate a possible problem that needs to be tracked
      log.log(Level.SEVERE, "DataRecoveryService could not restore component event '" + event + "'", e);
      // The exception is rethrown after logging, so the caller sees restore fail.
      throw e;
    }
  }

  /**
   * Spy the component data recovery records for the specified component space.
   */
  public void dataRecoverySpy(BComponentSpace cs, SpyWriter sw, Iterator<IDataRecoveryRecord> records)
    throws Exception
  {
    // Shown only when statistics are enabled, since record updates the counters only then.
    if (PROG_OBJ_STATS)
    {
      sw.startProps("Program Object Data Recovery Statistics");
      sw.prop("Records Generated", totalProgObjEvents);
      sw.prop("Data Generated", totalProgObjDataSize);
      // Example: 10 records holding 420 bytes give an average of 42.0; with no records the average
      // is 0.0, avoiding a division by zero.
      double avgRecordSize = (totalProgObjEvents > 0 ? totalProgObjDataSize / (double) totalProgObjEvents : 0.0D);
      sw.prop("Average Record Size", new Double(avgRecordSize));
      sw.prop("Change Events Generated", progObjChangedEvents);
      sw.prop("Change Data Generated", progObjChangedEventDataSize);
      double avgRecordChangeSize = (progObjChangedEvents > 0 ? progObjChangedEventDataSize / (double) progObjChangedEvents : 0.0D);
      sw.prop("Average Change Event Size", new Double(avgRecordChangeSize));
      sw.endProps();

    }

    // Keyed by the decoded event, so records whose events are equal under the event's equals and
    // hashCode share one stat.
    Map map = new HashMap();
    int numRecords = 0, uniqueRecords = 0;
    while (records.hasNext())
    {
      IDataRecoveryRecord record = null;
      try
      {
        record = records.next();

        byte[] key = record.getKey();
        ByteBuffer bb = new ByteBuffer(key);

        BDataRecoveryComponentEvent event = (BDataRecoveryComponentEvent) BDataRecoveryComponentEvent.DEFAULT.decode(bb);
        // The result is discarded; a record whose target cannot be resolved throws here, is left
        // out of the stats and is still counted in numRecords.
        event.getComplex(cs);

        byte[] data = record.getData();
        // A record with null data counts as zero data bytes.
        int dataLen = (data != null ? data.length : 0);

        // Record size is key bytes plus data bytes.
        int recordLen = key.length + dataLen;
        DataRecoverySpyStat stat = (DataRecoverySpyStat)map.get(event);
        if (stat == null)
        {
          stat = new DataRecoverySpyStat();
          map.put(event, stat);
          uniqueRecords++;
        }
        stat.event = event;
        stat.occurrences++;
        stat.totalSize += recordLen;
      }
      catch (Exception e)
      {
        if (LOG.isLoggable(Level.FINE))
          LOG.log(Level.FINE, "DataRecoverySpy could not spy component record '" + record + "'", e);
      }
      finally
      {
        // Every record is counted, including ones that failed, so the title total can exceed the
        // sum of occurrences.
        numRecords++;
      }
    }
    if (uniqueRecords > 0)
    {
      DataRecoverySpyStat[] a = new DataRecoverySpyStat[uniqueRecords];
      // The array is sized to uniqueRecords, which equals the map size, so toArray fills it in
      // place.
      a = (DataRecoverySpyStat[])map.values().toArray(a);
      // compareTo compares occurrences only, so the order of rows with equal counts depends on the
      // map's iteration order.
      SortUtil.rsort(a);

      int len = a.length;
      String title = numRecords + " Component Events Recently Recorded in Data Recovery";
      // With the default limit of 200 and 350 distinct events, only 200 rows are written and the
      // title says so.
      if (len > SPY_EVENT_LIMIT)
      {
        len = SPY_EVENT_LIMIT;
        title = title + " (truncated to " + len + " rows)";
      }

      sw.startTable(true);
      sw.trTitle(title, 4);
      sw.w("<tr><th>Occurrences</th><th>Total Bytes</th><th>Avg Bytes</th><th>Component Event</th></tr>\n");
      for (int i = 0; i < len; i++)
      {
        // occurrences is at least 1 for every stat, so this division is safe from zero.
        double avg = (double)a[i].totalSize / a[i].occurrences;
        sw.tr("" + a[i].occurrences, "" + a[i].totalSize, "" + avg, a[i].event.toString(null));
      }
      sw.endTable();
    }
  }

  /**
   * Encodes a value with ValueByteBuffer; decodeValue reverses it and is used by restore for ids
   * 0, 3, 7 and 10.
   */
  static ByteBuffer encodeValue(BValue value) throws Exception
  {
    ValueByteBuffer bb = ValueByteBuffer.make();
    bb.encode(value);
    return bb;
  }

  static BValue decodeValue(byte[] data) throws Exception
  {
    return (BValue)ValueByteBuffer.make(data).decode();
  }

  /**
   * Data recovery context to designate events should not be considered for critical change processing.
   */
  public static final Context SKIP_CRITICAL_CX = new BasicContext()
  {
    // Equality is identity, and the hash comes from the constant string, so both stay stable for
    // this single instance.
    @Override
    public boolean equals(Object obj)
    {
      return this == obj;
    }
    @Override
    public int hashCode()
    {
      return toString().hashCode();
    }
    @Override
    public String toString()
    {
      return "Context.skipDataRecovery";
    }
  };


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static final byte[] EMPTY_DATA = new byte[0];

  public static final Logger LOG = Logger.getLogger("sys.dataRecovery");

  // indexed by event id; ids 5, 8 and 9 are never recorded
  protected static final Logger[] RECORD_LOGS = {
    Logger.getLogger("sys.dataRecovery.save.change"),
    Logger.getLogger("sys.dataRecovery.save.add"),
    Logger.getLogger("sys.dataRecovery.save.remove"),
    Logger.getLogger("sys.dataRecovery.save.rename"),
    Logger.getLogger("sys.dataRecovery.save.reorder"),
    LOG,
    Logger.getLogger("sys.dataRecovery.save.flagsChange"),
    Logger.getLogger("sys.dataRecovery.save.facetsChange"),
    LOG,
    LOG,
    Logger.getLogger("sys.dataRecovery.save.recategorize"),
  };

  // indexed by event id; ids 5, 8 and 9 are never recorded
  protected static final Logger[] RESTORE_LOGS = {
    Logger.getLogger("sys.dataRecovery.load.change"),
    Logger.getLogger("sys.dataRecovery.load.add"),
    Logger.getLogger("sys.dataRecovery.load.remove"),
    Logger.getLogger("sys.dataRecovery.load.rename"),
    Logger.getLogger("sys.dataRecovery.load.reorder"),
    LOG,
    Logger.getLogger("sys.dataRecovery.load.flagsChange"),
    Logger.getLogger("sys.dataRecovery.load.facetsChange"),
    LOG,
    LOG,
    Logger.getLogger("sys.dataRecovery.load.recategorize"),
  };

  /**
   * Read once at class load from the sys.dataRecovery.spy.limit system property;
   * Integer.getInteger falls back to 200 when the property is missing or not a number.
   */
  public static final int SPY_EVENT_LIMIT = AccessController.doPrivileged(
    new PrivilegedAction<Integer>()
    {
      @Override
      public Integer run()
      {
        return Integer.getInteger("sys.dataRecovery.spy.limit", 200);
      }
    }
  );

  /**
   * Boolean.getBoolean is true only when the property's value is "true" ignoring case, so
   * statistics are off by default.
   */
  public static final boolean PROG_OBJ_STATS = AccessController.doPrivileged(
    new PrivilegedAction<Boolean>()
    {
      @Override
      public Boolean run()
      {
        return Boolean.getBoolean("sys.dataRecovery.progObjStats");
      }
    }
  );

  protected static final Logger PROG_OBJ_LOG = Logger.getLogger("sys.dataRecovery.progObj");
  /**
   * Filled lazily by record or restore the first time the program type is needed, then reused.
   */
  private static TypeInfo PROG_OBJ_TYPE_INFO = null;

  /**
   * Public running totals written only by record when PROG_OBJ_STATS is true; nothing in this
   * class resets them.
   */
  public long totalProgObjEvents = 0;
  public long progObjChangedEvents = 0;
  public long totalProgObjDataSize = 0;
  public long progObjChangedEventDataSize = 0;

  ////////////////////////////////////////////////////////////////
  // DataRecoverySpyStat
  ////////////////////////////////////////////////////////////////

  static class DataRecoverySpyStat
    implements Comparable<DataRecoverySpyStat>
  {
    /**
     * Holds the most recently seen equal event, how many records matched it and their summed key
     * plus data bytes.
     */
    BDataRecoveryComponentEvent event;
    int occurrences = 0;
    int totalSize = 0;

    @Override
    public int compareTo(DataRecoverySpyStat b)
    {
      // Only occurrences take part, so stats with equal counts compare as equal.
      int diff = occurrences - b.occurrences;
      if (diff == 0) return 0;
      return diff < 0 ? -1 : 1;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BIDataRecoveryService service;
}
