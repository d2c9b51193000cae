package javax.baja.units;

import javax.baja.sys.BajaRuntimeException;

/**
 * Runtime exception in unit handing.
 */
public class UnitException extends BajaRuntimeException {

   private static final long serialVersionUID = 3342543545920613612L;

   /**
    * Construct with message.
    */
   public UnitException(String msg)
   {
      // No-argument form below leaves the message unset.
      super(msg);
   }

   /**
    * Default constructor.
    */
   public UnitException()
   {
   }

   
}
