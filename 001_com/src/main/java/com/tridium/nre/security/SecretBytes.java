package com.tridium.nre.security;

import java.util.Arrays;

/**
 * SecretBytes holds a secret as a byte array and erases it on close.
 */
public final class SecretBytes
  implements AutoCloseable
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Hold the given bytes. The array is taken over, not copied: it is
   * zeroed when this is closed.
   */
  public SecretBytes(byte[] bytes)
  {
    // Fail at construction, so that close never meets a null array.
    if (bytes == null) throw new NullPointerException();
    this.bytes = bytes;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return the secret bytes themselves (not a copy).
   *
   * @throws IllegalStateException if this has been closed.
   */
  public byte[] get()
  {
    // The array returned is the one close zeroes, so a reference kept after close reads zeros.
    if (closed) throw new IllegalStateException("secret closed");
    return bytes;
  }

  /**
   * Return a new SecretBytes holding a copy of the secret.
   */
  public SecretBytes newCopy()
  {
    // Going through get means a closed secret cannot be copied; the clone is owned by the new
    // instance.
    return new SecretBytes(get().clone());
  }

  /**
   * Zero the secret; it cannot be read afterwards. Closing twice is harmless.
   */
  @Override
  public void close()
  {
    // This zeroes the caller's own array too, since it was taken over without copying.
    Arrays.fill(bytes, (byte)0);
    closed = true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final byte[] bytes;
  /**
   * Volatile, so that a close on one thread is seen by get on another.
   */
  private volatile boolean closed;
}
