package com.tridium.nre.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * SecretChars holds a secret, such as a password, as a char array and
 * erases it on close.
 */
public final class SecretChars
  implements AutoCloseable
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Hold the characters of the given string.
   */
  public static SecretChars fromString(String s)
  {
    // Only the char array is erased on close. The String passed in keeps its own copy.
    return new SecretChars(s.toCharArray());
  }

  /**
   * Decode the given secret bytes with the charset.
   *
   * @param bytes the secret to decode.
   * @param charset the charset of the bytes.
   * @param destroy true to close the bytes once decoded.
   */
  public static SecretChars fromSecretBytes(SecretBytes bytes, Charset charset, boolean destroy)
  {
    try
    {
      // Decode the bytes in place; get throws here if the bytes were already closed.
      CharBuffer decoded = charset.decode(ByteBuffer.wrap(bytes.get()));
      // The decoded buffer's backing array may be longer than its limit. Only position to limit
      // holds the characters.
      char[] chars = Arrays.copyOfRange(decoded.array(), decoded.position(), decoded.limit());
      // Zero the whole backing array, since it held the plain text outside the copy.
      Arrays.fill(decoded.array(), '\0');
      return new SecretChars(chars);
    }
    finally
    {
      // In a finally block, so the bytes are closed when asked even if decoding throws.
      if (destroy) bytes.close();
    }
  }

  /**
   * The array is taken over, not copied; close erases it.
   */
  private SecretChars(char[] chars)
  {
    this.chars = chars;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return the secret characters themselves (not a copy).
   *
   * @throws IllegalStateException if this has been closed.
   */
  public char[] get()
  {
    if (closed) throw new IllegalStateException("secret closed");
    return chars;
  }

  /**
   * Encode the secret with the charset.
   *
   * @param charset the charset to encode with.
   * @param destroy true to close this once encoded.
   */
  public SecretBytes asSecretBytes(Charset charset, boolean destroy)
  {
    try
    {
      // get throws before anything is encoded if this is already closed.
      ByteBuffer encoded = charset.encode(CharBuffer.wrap(get()));
      // Encoder buffers can have spare capacity, so copy only position to limit, then zero the
      // rest.
      byte[] bytes = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
      Arrays.fill(encoded.array(), (byte)0);
      return new SecretBytes(bytes);
    }
    finally
    {
      // Closing follows the copy, and also happens when encoding throws.
      if (destroy) close();
    }
  }

  /**
   * Erase the secret; it cannot be read afterwards. Closing twice is harmless.
   */
  @Override
  public void close()
  {
    Arrays.fill(chars, '\0');
    closed = true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final char[] chars;
  private volatile boolean closed;
}
