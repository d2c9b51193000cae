package javax.baja.security;

import javax.baja.sys.LocalizableRuntimeException;

/**
 * The exception thrown when a reversible password encoder cannot
 * encode/decode because it lacks the required encryption key.
 */
public class MissingEncodingKeyException
    extends LocalizableRuntimeException
{
  /**
   * Fixed for serialization compatibility.
   */
  private static final long serialVersionUID = -1925172253661581450L;

  /**
   * Create a RuntimeException.
   */
  public MissingEncodingKeyException()
  {
    // The message comes from the "baja" lexicon entry "missingEncodingKey".
    super("baja", "missingEncodingKey");
  }
}
