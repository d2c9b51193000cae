package com.tridium.sys.transfer;

/**
 * TransferResult is the outcome of a transfer: the names under which
 * the values were inserted, and the means to undo the transfer.
 */
public abstract class TransferResult
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct with the names of the inserted values.
   */
  public TransferResult(String[] insertNames)
  {
    // The array is stored as given, not copied by this constructor.
    this.insertNames = insertNames;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the names under which the values were inserted.
   */
  public String[] getInsertNames()
  {
    // Returns the stored array itself, so a caller's changes to it show through.
    return insertNames;
  }

  /**
   * Undo the transfer.
   */
  public abstract void undo()
    throws Exception;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String[] insertNames;
}
