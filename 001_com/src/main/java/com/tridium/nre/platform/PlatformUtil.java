package com.tridium.nre.platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * PlatformUtil gives access to the platform provider of this host.
 */
public final class PlatformUtil
{
  private PlatformUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the platform provider. It answers from this machine through
   * the JDK and the operating system's own commands.
   */
  public static IPlatformProvider getPlatformProvider()
  {
    return PROVIDER;
  }

  /**
   * Return whether the runtime runs on the dedicated controller
   * hardware that has a platform of its own (native firewall, platform
   * daemon). The provider here is the generic one for hosts that run a
   * plain JVM, so this is false.
   */
  public static boolean isTridiumPlatform()
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// LocalPlatformProvider
////////////////////////////////////////////////////////////////

  /**
   * The platform provider of a host that runs a plain JVM.
   */
  private static final class LocalPlatformProvider
    implements IPlatformProvider
  {
    @Override
    public long getTickCount()
    {
      // This uses nanoTime rather than currentTimeMillis, so setting the system clock never moves
      // it. Its origin is arbitrary and may be negative.
      return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    @Override
    public long getNanoCount()
    {
      return System.nanoTime();
    }

    /**
     * Set the time with the operating system's own command: PowerShell
     * Set-Date on Windows, GNU date on Linux, BSD date elsewhere. The
     * process needs the operating system's right to set the clock.
     */
    @Override
    public void setSystemTime(long millis)
    {
      // floorDiv and floorMod keep times before 1970 consistent: -1500 ms gives -2 seconds plus
      // 500 ms, not -1 and -500.
      long seconds = Math.floorDiv(millis, 1000L);
      String[] command;
      if (OperatingSystemEnum.isOS(OperatingSystemEnum.windows))
      {
        // FromUnixTimeMilliseconds keeps the millisecond part. Set-Date takes a local time, hence
        // LocalDateTime.
        command = new String[] { "powershell", "-NoProfile", "-Command",
          "Set-Date -Date ([DateTimeOffset]::FromUnixTimeMilliseconds(" + millis + ").LocalDateTime)" };
      }
      else if (OperatingSystemEnum.isOS(OperatingSystemEnum.linux))
      {
        // The argument is "@seconds.mmm" with exactly three fraction digits, e.g. 1500 ms becomes
        // "@1.500".
        command = new String[] { "date", "-u", "-s",
          "@" + seconds + "." + String.format("%03d", Math.floorMod(millis, 1000L)) };
      }
      else
      {
        // Only whole seconds are set here; "-f %s" reads the argument as seconds since the epoch,
        // so the millisecond part is dropped.
        command = new String[] { "date", "-u", "-f", "%s", Long.toString(seconds) };
      }
      // run throws IllegalStateException when the command cannot start or exits non-zero, which is
      // how a refusal reaches the caller.
      run(command);
    }

    /**
     * "host-" and 20 hex digits of a SHA-256 digest of the host name and
     * the hardware address of the first (lowest index) network interface
     * that has one, so it stays the same across restarts.
     */
    @Override
    public synchronized String getHostId()
    {
      // The id is computed once and cached. The method is synchronized, so concurrent first calls
      // all see one value.
      if (hostId == null)
      {
        StringBuilder seed = new StringBuilder();
        try
        {
          seed.append(InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException e)
        {
          // Without a resolvable host name the seed holds a fixed word, so the id then depends on
          // the hardware address alone.
          seed.append("localhost");
        }
        // '|' separates the two parts. With no usable interface the hardware part is empty, e.g.
        // "myhost|".
        seed.append('|').append(firstHardwareAddress());
        try
        {
          byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(seed.toString().getBytes(StandardCharsets.UTF_8));
          // The first 10 bytes of the 32 byte digest give the 20 hex digits.
          hostId = "host-" + hex(digest, 10);
        }
        catch (NoSuchAlgorithmException e)
        {
          // Every Java platform must provide SHA-256, so this is not expected to happen.
          throw new IllegalStateException(e);
        }
      }
      return hostId;
    }

    /**
     * The product name from the firmware (DMI) tables where Linux shows
     * them, else the operating system name and architecture.
     */
    @Override
    public String getHostModel()
    {
      // If this file is missing, unreadable or holds only whitespace, the os.name and os.arch
      // fallback is returned.
      Path dmi = Paths.get("/sys/class/dmi/id/product_name");
      try
      {
        if (Files.isReadable(dmi))
        {
          String model = new String(Files.readAllBytes(dmi), StandardCharsets.UTF_8).trim();
          if (!model.isEmpty())
          {
            return model;
          }
        }
      }
      catch (IOException e)
      {
        // fall back to the operating system below
      }
      return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }

    /**
     * The operating system name and version.
     */
    @Override
    public String getHostProduct()
    {
      return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    @Override
    public String getTempDirPath()
    {
      String path = System.getProperty("java.io.tmpdir");
      // Both '/' and the platform separator are stripped, but one character always remains, so a
      // root "/" stays "/".
      while (path.length() > 1 && (path.endsWith("/") || path.endsWith(File.separator)))
      {
        path = path.substring(0, path.length() - 1);
      }
      return path;
    }

    /**
     * Print each thread with its state, its stack and the monitors and
     * synchronizers it holds or waits on.
     */
    @Override
    public void dumpThreads()
    {
      ThreadMXBean bean = ManagementFactory.getThreadMXBean();
      // Monitor and synchronizer details are requested only when the JVM supports them. Asking for
      // unsupported ones would throw UnsupportedOperationException.
      ThreadInfo[] infos = bean.dumpAllThreads(bean.isObjectMonitorUsageSupported(),
                                               bean.isSynchronizerUsageSupported());
      StringBuilder s = new StringBuilder();
      s.append("Thread dump, ").append(infos.length).append(" threads, ").append(new Date()).append('\n');
      for (ThreadInfo info : infos)
      {
        s.append('\n');
        appendThread(s, info);
      }
      // The whole dump is built first, then written with a single print and flush.
      PrintStream out = System.out;
      out.print(s);
      out.flush();
    }

    private static void appendThread(StringBuilder s, ThreadInfo info)
    {
      s.append('"').append(info.getThreadName()).append('"')
       .append(" id=").append(info.getThreadId())
       .append(info.isDaemon() ? " daemon" : "")
       .append(" prio=").append(info.getPriority())
       .append(' ').append(info.getThreadState());
      if (info.getLockName() != null)
      {
        s.append(" on ").append(info.getLockName());
      }
      if (info.getLockOwnerName() != null)
      {
        s.append(" owned by \"").append(info.getLockOwnerName()).append("\" id=").append(info.getLockOwnerId());
      }
      s.append('\n');

      StackTraceElement[] stack = info.getStackTrace();
      MonitorInfo[] monitors = info.getLockedMonitors();
      for (int i = 0; i < stack.length; i++)
      {
        s.append("    at ").append(stack[i]).append('\n');
        // The lock being waited on belongs to the top frame, so it is printed right after frame 0.
        if (i == 0 && info.getLockInfo() != null)
        {
          s.append("    - waiting on ").append(info.getLockInfo()).append('\n');
        }
        for (MonitorInfo m : monitors)
        {
          // Each monitor is printed under the frame that locked it. A negative depth matches no
          // frame, so such a monitor is not printed.
          if (m.getLockedStackDepth() == i)
          {
            s.append("    - locked ").append(m).append('\n');
          }
        }
      }
      LockInfo[] synchronizers = info.getLockedSynchronizers();
      if (synchronizers.length > 0)
      {
        s.append("    Locked synchronizers:\n");
        for (LockInfo l : synchronizers)
        {
          s.append("    - ").append(l).append('\n');
        }
      }
    }

    private static String firstHardwareAddress()
    {
      List<NetworkInterface> nics;
      try
      {
        nics = Collections.list(NetworkInterface.getNetworkInterfaces());
      }
      catch (SocketException e)
      {
        return "";
      }
      // Sorting by index makes the choice independent of enumeration order, so the same interface
      // is picked on every start.
      nics.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
      for (NetworkInterface ni : nics)
      {
        try
        {
          byte[] mac = ni.getHardwareAddress();
          // Loopback, virtual, non-6-byte and all-zero addresses are skipped because they do not
          // tell this machine apart.
          if (!ni.isLoopback() && !ni.isVirtual() && mac != null && mac.length == 6 && !allZero(mac))
          {
            return hex(mac, mac.length);
          }
        }
        catch (SocketException e)
        {
          // skip an interface that cannot be read
        }
      }
      return "";
    }

    private static boolean allZero(byte[] b)
    {
      for (byte x : b)
      {
        if (x != 0)
        {
          return false;
        }
      }
      return true;
    }

    private static String hex(byte[] b, int count)
    {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < count; i++)
      {
        // The digits come out lower case. count must not exceed b.length.
        s.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
      }
      return s.toString();
    }

    /**
     * Run a command and wait for it.
     *
     * @throws IllegalStateException if it cannot start or ends in failure.
     */
    private static void run(String[] command)
    {
      try
      {
        // stderr is merged into stdout so only one stream needs draining. Reading it fully before
        // waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream())
        {
          in.transferTo(output);
        }
        int exit = p.waitFor();
        if (exit != 0)
        {
          throw new IllegalStateException("\"" + String.join(" ", command) + "\" failed (" + exit + "): " +
            output.toString(StandardCharsets.UTF_8).trim());
        }
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Cannot run \"" + String.join(" ", command) + "\"", e);
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag that waitFor cleared before throwing InterruptedException.
        Thread.currentThread().interrupt();
        throw new IllegalStateException("Interrupted while running \"" + String.join(" ", command) + "\"", e);
      }
    }

    /**
     * Guarded by the synchronized getHostId.
     */
    private String hostId;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final IPlatformProvider PROVIDER = new LocalPlatformProvider();
}
