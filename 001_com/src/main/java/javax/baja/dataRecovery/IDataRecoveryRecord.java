package javax.baja.dataRecovery;

/**
 * IDataRecoveryRecord is one record read back from the data recovery
 * store: the key it was filed under and its data.
 */
public interface IDataRecoveryRecord
{
  /**
   * Get the encoded key of the record.
   */
  byte[] getKey();

  /**
   * Get the data of the record.
   */
  byte[] getData();
}
