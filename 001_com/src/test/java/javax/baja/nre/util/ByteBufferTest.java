package javax.baja.nre.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.Test;

/**
 * Writes and reads a ByteBuffer in the formats of DataOutput and DataInput.
 */
public class ByteBufferTest
{
  @Test
  public void writesTheBytesOfDataOutputStreamAndReadsThemBack()
    throws Exception
  {
    String text = "a\u00e9\u20ac\u0000";
    ByteBuffer buf = new ByteBuffer(2);
    buf.writeUTF(text);
    buf.writeInt(-5);
    buf.writeLong(1L << 40);
    buf.writeDouble(2.5);
    buf.writeBoolean(true);
    buf.writeShort(-2);

    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(expected);
    out.writeUTF(text);
    out.writeInt(-5);
    out.writeLong(1L << 40);
    out.writeDouble(2.5);
    out.writeBoolean(true);
    out.writeShort(-2);
    assertArrayEquals(expected.toByteArray(), buf.toByteArray());

    ByteBuffer in = new ByteBuffer(buf.getBytes(), buf.getLength());
    assertEquals(text, in.readUTF());
    assertEquals(-5, in.readInt());
    assertEquals(1L << 40, in.readLong());
    assertEquals(2.5, in.readDouble(), 0);
    assertTrue(in.readBoolean());
    assertEquals(-2, in.readShort());
    try
    {
      in.readByte();
      fail();
    }
    catch (EOFException expectedAtEnd)
    {
    }
  }
}
