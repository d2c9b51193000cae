package javax.baja.file;

import java.io.OutputStream;

import javax.baja.naming.OrdTarget;

/**
 * ExportOp stores the context for a BFile export
 * operation.
 */
public abstract class ExportOp extends OrdTarget
{

  /**
   * Make an ExportOp with the given OrdTarget
   * and OutputStream
   */
  public static ExportOp make(OrdTarget base, OutputStream out)
    throws Exception
  {
    // The basic implementation returns the given stream unchanged from getOutputStream().
    return new BasicExportOp(base, out);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Base constructor.
   */
  protected ExportOp(OrdTarget base)
  {
    super(base);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return the output stream which holds the
   * exported content.
   */
  public abstract OutputStream getOutputStream();

////////////////////////////////////////////////////////////////
// BasicExportOp
////////////////////////////////////////////////////////////////

  static class BasicExportOp extends ExportOp
  {
    /** Constructor */
    BasicExportOp(OrdTarget base, OutputStream out)
    {
      super(base);
      // Held as passed. This class never writes, flushes or closes it, so the caller owns its
      // lifetime.
      this.out = out;
    }    
    
    /**
     * Return the output stream which holds the
     * exported content.
     */
    public OutputStream getOutputStream() { return out; }

    /**
     * Not final, so code in this package can reassign it after construction.
     */
    OutputStream out;

  }
  
}
