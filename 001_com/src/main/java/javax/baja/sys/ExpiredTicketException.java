package javax.baja.sys;

/**
 * Runtime exception for when an expired ticket is referenced in some way.
 *
 * @see javax.baja.sys.Clock.Ticket
 */
public class ExpiredTicketException extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   *
   * @param msg  An exception message to associate with the thrown
   *  exception
   */
  public ExpiredTicketException(String msg)
  {
    // Unchecked, so code using a ticket need not declare it.
    super(msg);
  }


  /**
   * Constructor.
   */
  public ExpiredTicketException()
  {
  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 5512668425956669919L;

}
