/*
 * Runs a background thread that saves the station on a timer, and registers spy pages that report
 * station, platform, boot and save state plus the list of backup files. The thread wakes once a
 * minute, checks the platform's auto-save setting and frequency, and calls save once enough ticks
 * have passed since Station's last save attempt. postInit must run for the pages to appear, and
 * kill stops the loop by clearing isAlive and then interrupting the sleep.
 */
package com.tridium.sys.station;

import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;

import java.io.File;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * StationManager monitors the station.
 */
public class StationManager extends Thread
{
  public StationManager()
  {
    super("Nre:Station");
  }

  @Override
  public void run()
  {
    while(isAlive)
    {
      // An interrupt from kill ends the sleep and the loop rereads isAlive, which kill has already
      // cleared; any other failure is printed and the loop keeps running, so one bad save does not
      // stop auto-save.
      try
      {
        // Sleeping first means the check runs at most once a minute, so a frequency below a minute
        // still saves about once a minute.
        Thread.sleep(60 * 1000L);
        BIPlatform p = Nre.getPlatform();
        if (!p.isStationAutoSaveEnabled()) continue;
        long freq = p.getStationAutoSaveFrequency();
        // The frequency is in the tick unit that the spy page divides by 1000 for seconds; with
        // 300000, a save starts once more than 300000 ticks have passed since
        // Station.lastSaveAttemptTicks.
        if (Clock.ticks() - Station.lastSaveAttemptTicks > freq)
          Sys.getStation().save();
      }
      catch(InterruptedException e) {}
      catch(Throwable e) { e.printStackTrace(); }
    }
  }

  public void postInit()
  {
    IndexPage page = new IndexPage();
    Nre.spySysManagers.add("stationManager", page);
    page.add("backups", new BackupPage());
  }

  public void kill() { isAlive = false; interrupt(); }

  boolean isAlive = true;

// IndexPage
  public class IndexPage extends SpyDir
  {
    public void write(SpyWriter out) throws Exception
    {
      BStation station = Station.station;
      BIPlatform platform = Nre.getPlatform();

      if (station == null)
      {
        out.print("VM is not a station");
        return;
      }

      out.startProps("StationManager");
      out.prop("stationName", station.getStationName());
      out.prop("atSteadyState", Sys.atSteadyState());

      out.trTitle("Platform", 2);
      out.prop("type", platform.getType());
      out.prop("autoSaveEnabled", platform.isStationAutoSaveEnabled());
      // Integer division, so 90500 shows as 90sec.
      out.prop("autoSaveFreq", (platform.getStationAutoSaveFrequency() / 1000L) + "sec");
      out.prop("saveBackupCount", platform.getStationSaveBackupCount());

      out.trTitle("Console", 2);
      out.prop("isAlive", Station.console.isAlive());
      out.prop("threadName", Station.console.getName());

      out.trTitle("Boot Debug", 2);
      out.prop("commandLine", Nre.commandLine);
      out.prop("bootFile", Station.bootFile);
      out.prop("bootTime", BAbsTime.make(Nre.bootTime));
      out.prop("bootFileLock", Station.bootFileLock);

      out.trTitle("Save Debug", 2);
      out.prop("lastSaveDuration", Station.getLastSaveDurationString());
      out.prop("lastSuccessfulSaveTime", Station.lastSuccessfulSaveTime);
      out.prop("lastSaveSpan", BRelTime.toString(Station.lastSaveSpan));
      out.prop("lastSaveFile", Station.lastSaveFile);
      out.prop("inSave", Station.inSave);

      out.trTitle("Backups", 2);
      out.prop("backups", "<a href='backups'>List Backups</a>");

      out.trTitle("SaveListeners", 2);
      for(int i=0; i<Station.saveListeners.size(); i++)
      {
        Object x = Station.saveListeners.get(i);
        out.prop(x.getClass().getName(), x);
      }

      out.trTitle("RemoteListeners", 2);
      for(int i=0; i<Station.remoteListeners.size(); i++)
      {
        Object x = Station.remoteListeners.get(i);
        out.prop(x.getClass().getName(), x);
      }

      out.endProps();
    }
  }

// BackupPage
  public class BackupPage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      File[] backups = Station.getBackups();
      if (backups.length == 0) { out.w("No backup files available"); return; }

      out.startTable(true);
      out.trTitle("Station Backups", 4);
      out.w("<tr>").th("Age").th("Name").th("Timestamp").th("Size").w("</tr>\n");
      for(int i=0; i<backups.length; i++)
      {
        File backup = backups[i];
        // Age is the position in the array from getBackups; size uses integer division, so 1536
        // bytes shows as 1kb.
        out.tr(i+"", backup.getName(), BAbsTime.make(backup.lastModified()), (backup.length()/1024L) + "kb");
      }
      out.endTable();
    }
  }

}
