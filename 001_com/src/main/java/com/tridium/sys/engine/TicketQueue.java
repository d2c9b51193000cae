package com.tridium.sys.engine;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;

/**
 * TicketQueue is used to managed a queue of NClockTickets.
 *
 */
public class TicketQueue
{

  /**
   * minScan and maxScan bound the delay chosen after each scan; writeSummary labels both as
   * milliseconds.
   */
  public TicketQueue(int minScan, int maxScan)
  {
    this.minScan = minScan;
    this.maxScan = maxScan;
  }

  public void check()
  {
    // skip the scan until the next scheduled scan time is reached
    long now = Clock.ticks();
    // enqueue resets nextScan to 0, so a newly queued ticket gets scanned on the next check
    // instead of waiting out the previous delay.
    if (nextScan >= now) return;

    // process the tickets
    long delay  = scan();
    long  after = Clock.ticks();

    // clamp the delay to the scan bounds
    if (delay < minScan) delay = minScan;
    if (delay > maxScan) delay = maxScan;

    // update our stats
    nextScan = now + delay;
    totalTicksInsideScan += (after-now);
    scanCount++;
  }

  /**
   * Enqueue the specified ticket to be processed
   * at some point in the future.
   */
  public void enqueue(NClockTicket ticket)
  {
    synchronized (lock)
    {
      // Tickets are chained through their own next field, so one ticket can sit in only one list
      // at a time.
      if (tail == null)  { tail = ticket; head = ticket; }
      else               { tail.next = ticket; tail = ticket; }
      size++;
      if (size > peak) peak = size;
      nextScan = 0; // zero forces check on next pass
    }
  }

  /**
   * Scan all the tickets now, dispatch them if
   * they are due or has a delay, and return the
   * delay time for the next scan.
   *
   * In order to promote parallelism the lock is
   * strictly used as a controlled transfer and is
   * not held while processing the tickets.
   */
  private long scan()
  {
    // take ownership of the current list of tickets
    NClockTicket cur = null;
    synchronized (lock)
    {
      // The whole list is detached at once under the lock. Tickets enqueued while this scan runs
      // go into a fresh list and wait for the next scan.
      cur        = head;
      tail       = null;
      head       = null;
      size       = 0;
    }

    // process the list of tickets and build a new linked
    // list any tickets with pending delays/repeat
    long  now    = Clock.ticks();
    long  nowMS  = Clock.millis();
    long  delay  = Long.MAX_VALUE;
    NClockTicket head = null;
    NClockTicket tail = null;
    int size = 0;
    while (cur != null)
    {
      // process the ticket - if it should be
      // re-scanned add it the the head/tail list
      NClockTicket next = cur.next;
      // Cleared so a ticket that is dropped or becomes the new tail does not still link into the
      // detached list.
      cur.next = null;
      long rt = cur.process(now, nowMS);
      // Long.MIN_VALUE means the ticket is finished and is dropped. Any other value is its
      // requested delay, and the ticket is kept.
      if (rt != Long.MIN_VALUE)
      {
        delay = Math.min(delay, rt);
        if (head == null){ head = cur; tail = head; }
        else             { tail.next = cur; tail = cur; }
        size++;
      }
      cur = next;
    }

    // if tickets need to be re-scanned then append
    // this list to the current list of pending tickets
    synchronized (lock)
    {
      if (head != null)
      {
        if (this.head == null)
        {
          this.head = head;
          this.tail = tail;
        }
        else
        {
          // Kept tickets go in front of the ones enqueued during processing. this.tail stays the
          // newest enqueued ticket, so later enqueues still append at the end.
          tail.next = this.head;
          this.head = head;
        }
        this.size += size;
        if (this.size > this.peak) this.peak = this.size;
      }
    }

    // Long.MAX_VALUE if nothing remains; check clamps it to maxScan.
    return delay;
  }

  public void writeSummary(SpyWriter out, String uri) throws Exception
  {
    long now = Clock.ticks();
    String next = (nextScan < now ? "next cycle" : EngineManager.timeStr(nextScan - now));
    out.prop("scanCount", ""+scanCount);
    out.prop("totalTicksInsideScan", EngineManager.timeStr(totalTicksInsideScan));
    out.prop("<a href='"+out.href(uri)+"'>Queue</a>", ""+size+" (Peak "+peak+")");
    out.prop("nextScan", next);
    out.prop("scanBounds", minScan+"ms - "+maxScan+"ms");
  }

  public int  minScan;          // minimum scan time
  public int  maxScan;          // maxmimum scan time
  int  scanCount;               // number of scans tabulated
  long totalTicksInsideScan;    // tabulated time inside scans

  int  size;                    // queue size
  int  peak;                    // peak queue size
  NClockTicket head;            // head of ticket list
  NClockTicket tail;            // tail of ticket list
  long nextScan;                // next scheduled scan
  final Object lock = new Object(); // lock protecting our list

}
