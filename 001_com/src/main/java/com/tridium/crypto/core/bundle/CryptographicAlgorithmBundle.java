package com.tridium.crypto.core.bundle;

/**
 * CryptographicAlgorithmBundle is the base of the algorithm bundles. A bundle
 * names an algorithm and encodes the data elements of one use of it (a salt,
 * an iv, a cipher text, ...) as a single string of the form
 * <pre>
 *   [name]=element;element;...
 * </pre>
 * The name in brackets tells which bundle, and so which password encoder,
 * reads the rest.
 */
public abstract class CryptographicAlgorithmBundle
{

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Make a bundle with the given algorithm name, whose encodings carry
   * dataElementCount elements.
   */
  protected CryptographicAlgorithmBundle(String algorithmName, int dataElementCount)
  {
    // A ']' in the name would end the "[name]=" prefix early, so extractName would read a shorter
    // name. An empty name would give "[]=", which extractName rejects.
    if (algorithmName.isEmpty() || algorithmName.indexOf(']') >= 0)
      throw new IllegalArgumentException("invalid algorithm name: " + algorithmName);
    this.algorithmName = algorithmName;
    this.dataElementCount = dataElementCount;
  }

  ////////////////////////////////////////////////////////////////
  // Names
  ////////////////////////////////////////////////////////////////

  /**
   * Read the algorithm name from the "[name]=" prefix of an encoded string.
   *
   * @throws IllegalArgumentException if the string has no such prefix.
   */
  public static String extractName(String encoded)
  {
    if (encoded == null || !encoded.startsWith("["))
      throw new IllegalArgumentException("no algorithm prefix");
    int end = encoded.indexOf(PREFIX_END);
    // end is -1 when there is no "]=" and 1 for "[]=", and both are rejected. "[AES]=x" gives end
    // 4 and the name "AES".
    if (end < 2)
      throw new IllegalArgumentException("no algorithm prefix");
    return encoded.substring(1, end);
  }

  /**
   * Return the name of the algorithm, as it appears in the encodings.
   */
  public String getAlgorithmName()
  {
    return algorithmName;
  }

  /**
   * Return the number of data elements of an encoding.
   */
  public int getDataElementCount()
  {
    return dataElementCount;
  }

  ////////////////////////////////////////////////////////////////
  // Encoding
  ////////////////////////////////////////////////////////////////

  /**
   * Encode the data elements behind this bundle's "[name]=" prefix. A bundle
   * without data elements takes null or an empty array.
   *
   * @throws IllegalArgumentException if the number of elements is wrong or an
   *   element holds the separator.
   */
  public String encode(String[] elements)
  {
    // A null array and an empty array both count as zero elements.
    int count = elements == null ? 0 : elements.length;
    if (count != dataElementCount)
      throw new IllegalArgumentException("expected " + dataElementCount + " data elements, got " + count);

    StringBuilder s = new StringBuilder().append('[').append(algorithmName).append(PREFIX_END);
    for (int i = 0; i < count; i++)
    {
      String element = elements[i];
      // An element holding ';' would decode as more elements than were encoded, and a null element
      // would be appended as the text "null".
      if (element == null || element.indexOf(SEPARATOR) >= 0)
        throw new IllegalArgumentException("invalid data element " + i);
      if (i > 0) s.append(SEPARATOR);
      s.append(element);
    }
    return s.toString();
  }

  /**
   * Decode a string made by {@link #encode(String[])} back to its data elements.
   *
   * @throws IllegalArgumentException if the string is not an encoding of this
   *   bundle.
   */
  public String[] decode(String encoded)
  {
    String prefix = "[" + algorithmName + PREFIX_END;
    if (encoded == null || !encoded.startsWith(prefix))
      throw new IllegalArgumentException("not a " + algorithmName + " encoding");

    String data = encoded.substring(prefix.length());
    // This case is separate because splitting "" yields one empty element, not zero.
    if (dataElementCount == 0)
    {
      if (!data.isEmpty())
        throw new IllegalArgumentException("unexpected data in " + algorithmName + " encoding");
      return new String[0];
    }

    // Limit -1 keeps trailing empty elements, so "a;;" decodes to three elements and an empty last
    // element is still counted.
    String[] elements = data.split(String.valueOf(SEPARATOR), -1);
    if (elements.length != dataElementCount)
      throw new IllegalArgumentException("expected " + dataElementCount + " data elements, got " + elements.length);
    return elements;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String PREFIX_END = "]=";
  private static final char SEPARATOR = ';';

  private final String algorithmName;
  private final int dataElementCount;
}
