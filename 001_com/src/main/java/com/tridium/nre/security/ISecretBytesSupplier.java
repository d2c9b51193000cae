package com.tridium.nre.security;

/**
 * ISecretBytesSupplier holds a secret key as {@link SecretBytes}. The holder
 * closes it when done, which erases the key.
 */
public interface ISecretBytesSupplier
  extends AutoCloseable
{
  /**
   * Return the secret held. It stays owned by this supplier and is erased
   * when the supplier is closed.
   */
  SecretBytes get();

  /**
   * Return a new supplier holding a copy of the secret, to be closed on its own.
   */
  ISecretBytesSupplier newCopy();

  /**
   * Erase the secret.
   */
  @Override
  void close();
}
