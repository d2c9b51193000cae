package com.tridium.nre.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * LegacyStorageUtil encodes text for the legacy storage of values in
 * documents, and decodes it back.
 * <p>
 * The encoding keeps text from being read at a glance; it is not
 * encryption. Its form: the UTF-8 bytes of the text, each combined by
 * exclusive or with a mask byte that depends on the key and on the
 * byte's position, preceded by one byte holding the key, all in Base64.
 */
public final class LegacyStorageUtil
{
  private LegacyStorageUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Encode text. Only the low 8 bits of key are used; different keys
   * give different encodings of the same text, and decode() reads the
   * key back from the encoding.
   */
  public static String encode(String text, int key)
  {
    byte[] plain = text.getBytes(StandardCharsets.UTF_8);
    byte[] out = new byte[plain.length + 1];
    // Only the low 8 bits are stored, and decode() reads them back, so any int key works.
    out[0] = (byte)key;
    for (int i = 0; i < plain.length; i++)
    {
      // The mask for index i is (key + 0x5b * (i + 1)) mod 256; with key 0x10 the first two masks
      // are 0x6b and 0xc6. Empty text encodes to the key byte alone.
      out[i + 1] = (byte)(plain[i] ^ mask(key, i));
    }
    return Base64.getEncoder().encodeToString(out);
  }

  /**
   * Decode text made by encode().
   *
   * @throws IllegalArgumentException if encoded is not such an encoding.
   */
  public static String decode(String encoded)
  {
    // Text that is not Base64 throws IllegalArgumentException here, as documented.
    byte[] in = Base64.getDecoder().decode(encoded);
    if (in.length == 0)
    {
      throw new IllegalArgumentException("Empty encoding");
    }
    // The byte is signed, but mask() uses only its low 8 bits, so the key matches encode().
    int key = in[0];
    byte[] plain = new byte[in.length - 1];
    for (int i = 0; i < plain.length; i++)
    {
      plain[i] = (byte)(in[i + 1] ^ mask(key, i));
    }
    try
    {
      // REPORT makes bytes that are not valid UTF-8 fail instead of turning into replacement
      // characters.
      return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(plain))
        .toString();
    }
    catch (CharacterCodingException e)
    {
      throw new IllegalArgumentException("Not a valid encoding", e);
    }
  }

  /**
   * The mask byte for the byte at index, for the low 8 bits of key.
   */
  private static int mask(int key, int index)
  {
    return ((key & 0xff) + MASK_STEP * (index + 1)) & 0xff;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final int MASK_STEP = 0x5b;
}
