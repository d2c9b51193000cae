package com.tridium.crypto.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * FriendlyPemReader passes PEM text on to a PEM parser line by line with the blanks around each
 * line removed, so that a file saved with Windows line ends, trailing blanks or indented lines
 * still parses.
 */
public class FriendlyPemReader
  extends BufferedReader
{
  /**
   * A reader of the PEM text of the given reader.
   */
  public FriendlyPemReader(Reader in)
  {
    super(in);
  }

  /**
   * The next line without the blanks around it, or null at the end.
   */
  @Override
  public String readLine()
    throws IOException
  {
    String line = super.readLine();
    return line == null ? null : line.trim();
  }

  /**
   * Read into the buffer the trimmed lines, each ended by a line feed.
   */
  @Override
  public int read(char[] buf, int off, int len)
    throws IOException
  {
    // A zero-length read returns 0 at once instead of taking the next line.
    if (len == 0) return 0;
    while (pending == null || pos >= pending.length())
    {
      // This calls the trimming readLine. Its lines come from the wrapped reader through the
      // buffer, so this does not recurse into read.
      String line = readLine();
      if (line == null) return -1;
      // The line feed is put back so the parser still sees the line ends.
      pending = line + "\n";
      pos = 0;
    }
    // A line longer than len is handed out over several calls, with pos keeping the place.
    int n = Math.min(len, pending.length() - pos);
    pending.getChars(pos, pos + n, buf, off);
    pos += n;
    return n;
  }

  private String pending;
  private int pos;
}
