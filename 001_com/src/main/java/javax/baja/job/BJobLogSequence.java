package javax.baja.job;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJobLogSequence is a slice of a JobLog: the items from one sequence
 * number to another, with the sequence number of the first item the
 * log ever held, so a reader can tell that the log was reset.
 */
public final class BJobLogSequence
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a sequence of the items numbered start to end
   * (both -1 when there are no items).
   */
  public BJobLogSequence(JobLogItem[] items, long initialSequenceNumber, long start, long end)
  {
    // The array is cloned, so later changes to the caller's array do not alter this value. Items
    // must not be null.
    this.items = items.clone();
    this.initialSequenceNumber = initialSequenceNumber;
    this.start = start;
    this.end = end;
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /**
   * Write the string encoding as length-prefixed UTF-8 bytes.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // The length is the byte count, not the char count, since UTF-8 characters may take several
    // bytes.
    byte[] b = encodeToString().getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
  }

  /**
   * Read a sequence written by encode(DataOutput).
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return decodeFromString(new String(b, StandardCharsets.UTF_8));
  }

  /**
   * Encode as "initial,start,end" followed by one line per item.
   */
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    // Items never hold a raw line break, because JobLogItem.encode escapes them, so one line is
    // one item.
    s.append(initialSequenceNumber).append(',').append(start).append(',').append(end);
    for (int i = 0; i < items.length; i++)
      s.append('\n').append(items[i].encode());
    return s.toString();
  }

  /**
   * Decode from the string made by encodeToString().
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // StringTokenizer skips empty tokens, so blank lines are ignored and an empty string fails
      // on the header.
      StringTokenizer lines = new StringTokenizer(s, "\n");
      StringTokenizer head = new StringTokenizer(lines.nextToken(), ",");
      long initial = Long.parseLong(head.nextToken());
      long first = Long.parseLong(head.nextToken());
      long last = Long.parseLong(head.nextToken());
      List<JobLogItem> list = new ArrayList<>();
      while (lines.hasMoreTokens()) list.add(JobLogItem.decode(lines.nextToken()));
      return new BJobLogSequence(list.toArray(new JobLogItem[0]), initial, first, last);
    }
    catch (Exception e)
    {
      // Any parse failure, including a missing header field, is reported as an IOException with
      // the input.
      throw new IOException("Invalid job log sequence: " + s, e);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BJobLogSequence DEFAULT = new BJobLogSequence(new JobLogItem[0], 0, -1, -1);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobLogSequence.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final JobLogItem[] items;
  private final long initialSequenceNumber;
  private final long start;
  private final long end;
}
