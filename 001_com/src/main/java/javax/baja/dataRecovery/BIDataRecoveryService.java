package javax.baja.dataRecovery;

import javax.baja.io.BIEncodable;
import javax.baja.sys.BIService;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoveryService is a service that provides the ability
 * to recover and restore data in the event that the JVM experiences an 
 * Out of Memory Error. 
 *
 */
public interface BIDataRecoveryService
  extends BIService
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The type for this class.
   */
  public static final Type TYPE = Sys.loadType(BIDataRecoveryService.class);


  /**
   * Is the recover service currently enabled to support data recovery?
   * @return {@code true} if the recovery service is enabled.
   */
  public boolean isEnabled();

  /**
   * Append records to the data source, if supported by the recovery handler.
   * @param source the data source within the station that this encodable belongs to.
   * @param key the entity within that data source to hold the data.
   * @param recordBuffer the buffer of records to add.
   * @param offset the position within the buffer of the start to append.
   * @param sz the number of bytes in the buffer to append.
   * @return {@code true} if success, {@code false} if the data source wasn't updated.
   * @throws BajaRuntimeException if there were issues updating the recovery data.  The application may attempt to
   * repair the failure (e.g. by obtenining an appropriate lease) that prevented the append.
   */
  public boolean append(BIDataRecoverySource source, BIEncodable key, byte[] recordBuffer, int offset, int sz)
    throws BajaRuntimeException;

  /**
   * Append records to the data source, if supported by the recovery handler.
   * @param source the data source within the station that this encodable belongs to.
   * @param key the entity within that data source to hold the data.
   * @param recordBuffer the buffer of records to add.
   * @return {@code true} if success, {@code false} if the data source wasn't updated.
   * @throws BajaRuntimeException if there were issues updating the recovery data.  The application may attempt to
   * repair the failure (e.g. by obtenining an appropriate lease) that prevented the append.
   */
  public boolean append(BIDataRecoverySource source, BIEncodable key, byte[] recordBuffer)
    throws BajaRuntimeException;

  /**
   * Update records in the data source, if supported by the recovery handler.
   * @param source the data source within the station that this encodable belongs to.
   * @param key the entity within that data source to hold the data.
   * @param record the buffer of records to add.
   * @param offset the position within the buffer of the start of the records to update.
   * @param sz the number of bytes in the buffer to update.
   * @return {@code true} if success, {@code false} if the data source wasn't updated.
   * @throws BajaRuntimeException if there were issues updating the recovery data.  The application may attempt to
   * repair the failure (e.g. by obtenining an appropriate lease) that prevented the append.
   */
  public boolean update(BIDataRecoverySource source, BIEncodable key, byte[] record, int offset, int sz)
    throws BajaRuntimeException;

  /**
   * Update records in the data source, if supported by the recovery handler.
   * @param source the data source within the station that this encodable belongs to.
   * @param key the entity within that data source to hold the data.
   * @param recordBuffer the buffer of records to add.
   * @return {@code true} if success, {@code false} if the data source wasn't updated.
   * @throws BajaRuntimeException if there were issues updating the recovery data.  The application may attempt to
   * repair the failure (e.g. by obtenining an appropriate lease) that prevented the append.
   */
  public boolean update(BIDataRecoverySource source, BIEncodable key, byte[] recordBuffer)
    throws BajaRuntimeException;

  /**
   * Does the recovery support at least one babble entry?  This method will open any opened 
   * recovery resources.
   * @return {@code true} if the recovery mode has at least one babble entry.
   * @throws BajaRuntimeException if there was an error opening the recovery resources.
   */
  public boolean hasRecoveryData()
    throws BajaRuntimeException;

  /**
   * Indicates to the recovery service that a save operation has started.
   */
  public void saveStarted()
    throws BajaRuntimeException;

  /**
   * Indicates to the recovery service that a save operation was finished successfully.
   */
  public void saveFinished()
    throws BajaRuntimeException;

  /**
   * Indicates to the recovery service that a save operation has failed (most likley due to an OOM error).
   * @param t the error that occurred
   */
  public void saveFailed(Throwable t);

  /**
   * Indicates to the recovery service that a station shutdown is imminent
   */
  public void shutdownStarted()
    throws BajaRuntimeException;

  /**
   * Get an explanation for why the data recovery store is not functional or {@code null}.
   * @return an explanation for why the data recovery store is not functional or {@code null}.
   */
  String checkForStationFault();
}
