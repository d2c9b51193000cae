package com.tridium.sys.engine;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.ExpiredTicketException;

//////////////////////////////////////////////////////////////////////////
// Ticket
//////////////////////////////////////////////////////////////////////////

public final class NClockTicket
  implements Clock.Ticket
{

  public NClockTicket(BComponent component, Action action, BValue arg)
  {
    this.component = component;
    this.action    = action;
    this.arg       = arg;
  }

  /**
   * Cancelling clears the component, which is what isExpired checks. nextUpdate set to 0 also
   * makes process stop rescheduling.
   */
  public final void cancel()
  {
    this.nextUpdate = 0;
    this.period   = -1;
    this.component  = null;
    this.action     = null;
    this.arg        = null;
  }

  public final boolean isExpired() { return component == null; }

  public final BComponent getComponent()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return component;
  }

  public final Action getAction()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return action;
  }

  public final BValue getActionArgument()
  {
    if (isExpired()) throw new ExpiredTicketException();
    return arg;
  }

  public String toString()
  {
    if (isExpired()) return "Ticket: expired";
    BFacets facets=BFacets.make( "showMilliseconds",  BBoolean.TRUE);
    return"Ticket nextUpdate=" + BAbsTime.make(Clock.millis() + millisLeft()).toString(facets) + " period=" + period;
  }

  /**
   * A negative nextUpdate holds the negated ticks deadline. For example, -12000 with ticks at
   * 10000 leaves 2000 ms.
   */
  public final long millisLeft()
  {
    if (nextUpdate<0) return -nextUpdate - Clock.ticks();
    return nextUpdate - Clock.millis();
  }

  /**
   * Runs the action when it is due and returns the ms until the next run. Long.MIN_VALUE means the
   * ticket is cancelled or not runnable.
   */
  final long process(long ticks, long millis)
  {
    // get fields once on stack for speed
    BComponent component = this.component;
    Action       action    = this.action;
    BValue          arg       = this.arg;

    // check if has been cancelled
    if (component == null) return Long.MIN_VALUE;

    // don't dispatch if not running
    if (!component.isRunning()) return Long.MIN_VALUE;

    // check if relative
    if (nextUpdate < 0)
    {
      // check if we need to process relative timer
      if (ticks >= (-nextUpdate))
      {
        // check if this is a one-time rel ticket;  if so then cancel it
        if (period==0) cancel();
        else nextUpdate = -(ticks + period);  //schedule based on ticks, not millis

        // process timer action
        EngineUtil.invoke(component, action, arg, null);
      }
    }
    else
    {
      // check if we need to process absolute timer
      if (millis >= nextUpdate)
      {
        // check if this is a one-time abs ticket; if so then cancel it
        if (period == 0) cancel();
        else nextUpdate += period;

         // process timer action
        EngineUtil.invoke(component, action, arg, null);
      }
    }

    // safely check if the timer was cancelled by callback
    if (this.component  == null) return Long.MIN_VALUE;
    // The fields are checked again after the invoke, because the callback may have cancelled or
    // rescheduled this ticket.
    if (this.nextUpdate == 0)    return Long.MIN_VALUE;

    // return the time remaining; we do this in case the
    // nextUpdate changed while inside the post above
    if (this.nextUpdate<0) return - nextUpdate - ticks;
    return this.nextUpdate - millis;
  }

  BComponent component;
  Action action;
  BValue arg;
  NClockTicket next;
  long nextUpdate; // absolute millis, or -Clock.ticks (if relative)
  long period;     // repeat period, 0 for one-shot, -1 once cancelled



}
