package javax.baja.job;

import static org.junit.Assert.*;

import com.tridium.logging.BILoggingService;
import com.tridium.logging.BLoggingService;
import com.tridium.logging.LogSettings;
import com.tridium.sys.station.TestStation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The job service runs jobs in the started station, and the logging
 * service applies its settings to the loggers.
 */
public class JobJobs
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    station = TestStation.boot();
  }

  /**
   * A runnable job submitted to the station's job service runs to
   * success; its log keeps what the job wrote and reads back encoded.
   */
  @Test
  public void jobRunsToSuccessWithLog()
    throws Exception
  {
    BComponent services = (BComponent)station.get("Services");
    BJobService service = (BJobService)services.get("JobService");
    assertSame(service, BJobService.getService());

    // An array of one lets the lambda reach the job that is built around it.
    BRunnableJob[] job = new BRunnableJob[1];
    job[0] = new BRunnableJob(() -> {
      job[0].log().start("jobs: working");
      job[0].progress(50);
      job[0].log().endSuccess("done");
    });
    // The returned ord resolves to the job, which is now a child of the service.
    BOrd ord = job[0].submit(null);
    assertSame(job[0], ord.get(station));
    assertSame(service, job[0].getParent());
    await(job[0]);

    assertEquals(BJobState.success, job[0].getJobState());
    assertEquals(50, job[0].getProgress());
    assertFalse(job[0].getEndTime().isNull());
    JobLog log = job[0].log();
    assertEquals(1, log.size());
    assertEquals(3, log.getItem(0).id);
    assertEquals("jobs: working; done", log.getItem(0).message);
    // Decoding the encoded log and encoding again gives the same text.
    assertEquals(log.encode(), JobLog.decode(log.encode()).encode());
  }

  /**
   * A cancelled job ends canceled; a job that throws ends failed with
   * the cause in its log.
   */
  @Test
  public void jobEndsCanceledOrFailed()
    throws Exception
  {
    BRunnableJob slow = new BRunnableJob(() -> {
      // The test relies on cancel interrupting the sleep; the interrupt turned into
      // JobCancelException ends the job canceled, not failed.
      try { Thread.sleep(60000); }
      catch (InterruptedException e) { throw new JobCancelException(e); }
    });
    slow.submit(null);
    // Running already when submit returns.
    assertEquals(BJobState.running, slow.getJobState());
    slow.cancel();
    await(slow);
    assertEquals(BJobState.canceled, slow.getJobState());
    assertFalse(slow.getEndTime().isNull());

    BRunnableJob bad = new BRunnableJob(() -> { throw new IllegalStateException("jobs: broken"); });
    bad.submit(null);
    await(bad);
    assertEquals(BJobState.failed, bad.getJobState());
    JobLogItem item = bad.log().getItem(bad.log().size() - 1);
    assertEquals(4, item.id);
    assertTrue(item.message, item.message.contains("jobs: broken"));
    assertTrue(item.details, item.details.contains("IllegalStateException"));
  }

  /**
   * A level set on the station's logging service takes effect: the job
   * service's thread monitor, silent at INFO, logs its pool at FINE; the
   * setting reads back, and the old settings are restored after.
   */
  @Test
  public void loggingServiceAppliesLevel()
    throws Exception
  {
    BComponent services = (BComponent)station.get("Services");
    BLoggingService service = (BLoggingService)services.get("LoggingService");
    assertSame(service, Sys.getService(BILoggingService.TYPE));

    Logger logger = Logger.getLogger("job.thread.monitor");
    // Before the change the monitor's logger is not loggable at FINE.
    assertFalse(logger.isLoggable(Level.FINE));
    // the reload resets every logger: keep the settings and levels to restore
    Properties old = service.readLogSettings();
    // Every logger's level, set back after the old settings are reloaded.
    Map<Logger, Level> levels = new HashMap<>();
    for (String name : Collections.list(LogManager.getLogManager().getLoggerNames()))
    {
      Logger l = LogManager.getLogManager().getLogger(name);
      if (l != null) levels.put(l, l.getLevel());
    }
    // Records are published on the monitor's thread while the test reads them.
    List<String> records = new CopyOnWriteArrayList<>();
    Handler handler = new Handler()
    {
      public void publish(LogRecord r) { records.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    try
    {
      LogSettings settings = new LogSettings(old);
      settings.setLogLevel("job.thread.monitor", Level.FINE);
      service.reload(settings.getRawProperties());
      assertEquals(Level.FINE, new LogSettings(service.readLogSettings()).getLogLevel("job.thread.monitor"));
      logger.addHandler(handler);
      // Up to 50 × 100 ms, 5 seconds, for the first FINE record.
      for (int i = 0; i < 50 && records.isEmpty(); ++i) Thread.sleep(100);
      assertTrue(records.toString(), !records.isEmpty() && records.get(0).contains("Active:"));
    }
    finally
    {
      logger.removeHandler(handler);
      service.reload(old);
      // After the reload of the old settings, so the reset does not undo these levels.
      levels.forEach(Logger::setLevel);
    }
    assertFalse(logger.isLoggable(Level.FINE));

    // a user who is not a super user may not reload the settings
    Context user = new BasicContext(new BUser(), "en");
    try
    {
      // Invoked with a plain user's context, which must be refused.
      service.invoke(BLoggingService.reloadSettings, service.readSettings(), user);
      fail();
    }
    catch (PermissionException e)
    {
    }
  }

  private static void await(BJob job)
    throws Exception
  {
    // Gives up after 100 × 100 ms, 10 seconds, without failing; the state asserts after it catch a
    // job still running.
    for (int i = 0; i < 100 && !job.getJobState().isComplete(); ++i) Thread.sleep(100);
  }

  private static BStation station;
}
