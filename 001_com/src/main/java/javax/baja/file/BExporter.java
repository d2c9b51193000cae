package javax.baja.file;

import javax.baja.agent.BIAgent;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BExporter is the base class to use for objects which
 * export data to a BIFile format.
 *
 */
public abstract class BExporter
  extends BComponent
  implements BIAgent
{
  //region Type

  @Override
 public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExporter.class);

  /**
   * The file type that this exporter produces.
   */
  public abstract TypeInfo getFileType();

  /**
   * Get the file extension for this exporters
   * output file type.
   */
  public abstract String getFileExtension();
  
  /**
   * Get the mime type of this exporter's output file type.
   */
  public final String getFileMimeType()
  {
    // The mime type comes from a fresh instance of the file type, which must be a BIFile or the
    // cast fails.
    return ((BIFile)getFileType().getInstance()).getMimeType();
  }

  /**
   * Export the data to the file.
   */
  public abstract void export(ExportOp operation)
    throws Exception;
}
