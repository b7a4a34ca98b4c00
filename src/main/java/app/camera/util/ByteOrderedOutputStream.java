/*
 * Writes single bytes, 16-bit values and 32-bit values to a wrapped stream, splitting each
 * multi-byte value into bytes in the order set by byteOrder, which defaults to big-endian and may
 * be changed between calls.
 */
package app.camera.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * 按指定字节序写入 short / int 的输出流。
 */
public final class ByteOrderedOutputStream extends FilterOutputStream {
  /**
   * Read on each writeShort and writeInt call, so changing it affects only later writes.
   */
  public ByteOrder byteOrder;
  public final OutputStream out;

  public ByteOrderedOutputStream(OutputStream output) {
    this(output, ByteOrder.BIG_ENDIAN);
  }

  public ByteOrderedOutputStream(OutputStream output, ByteOrder order) {
    super(output);
    out = output;
    byteOrder = order;
  }

  public void writeByte(int val) throws IOException {
    out.write(val);
  }

  public final void writeShort(short val) throws IOException {
    if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
      out.write((val) & 0xFF);
      // val is widened to int before shifting, so for -2 (0xFFFE) the high byte is (0xFFFFFFFE >>>
      // 8) & 0xFF = 0xFF, and little-endian order writes FE then FF.
      out.write((val >>> 8) & 0xFF);
    } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
      out.write((val >>> 8) & 0xFF);
      out.write((val) & 0xFF);
    }
  }

  public final void writeInt(int val) throws IOException {
    if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
      out.write((val) & 0xFF);
      out.write((val >>> 8) & 0xFF);
      out.write((val >>> 16) & 0xFF);
      out.write((val >>> 24) & 0xFF);
    } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
      // For 0x12345678, big-endian order emits 12 34 56 78 and little-endian order emits 78 56 34
      // 12.
      out.write((val >>> 24) & 0xFF);
      out.write((val >>> 16) & 0xFF);
      out.write((val >>> 8) & 0xFF);
      out.write((val) & 0xFF);
    }
  }

  @Override
  public final void write(byte[] buffer) throws IOException {
    out.write(buffer);
  }

  @Override
  public final void write(byte[] buffer, int offset, int length) throws IOException {
    out.write(buffer, offset, length);
  }
}
