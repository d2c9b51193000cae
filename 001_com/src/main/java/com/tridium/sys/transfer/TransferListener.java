package com.tridium.sys.transfer;

/**
 * TransferListener receives progress messages while a transfer
 * copies, inserts, mounts and starts its values.
 */
public interface TransferListener
{
  /**
   * Report what the transfer is doing now.
   */
  void updateStatus(String msg);
}
