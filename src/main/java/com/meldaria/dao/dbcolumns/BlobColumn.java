/*
 * Keeps a JDBC Blob's content in memory in a growable byte buffer, for use as a column value.
 * Writes through setBytes add to the end of the buffer. Reads through getBytes, getBinaryStream
 * and length work on a copy of the current contents, so an array or stream taken earlier does not
 * show later writes.
 */
package com.meldaria.dao.dbcolumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobColumn implements Blob {

  /**
   * Not final, because truncate swaps in a new buffer.
   */
  private ByteArrayOutputStream bytes;

  /**
   * size is only the buffer's starting capacity; the blob starts with length 0.
   */
  public BlobColumn(int size) {
    bytes = new ByteArrayOutputStream(size);
  }

  /**
   * The "empty" blob is not zero-length: it holds one zero byte, so length() returns 1.
   */
  public static BlobColumn buildEmptyBlob() {
    BlobColumn b = new BlobColumn(1);
    b.bytes.write(0);

    return b;
  }

  public long length() throws SQLException {
    return bytes.size();
  }

  public void truncate(long len) throws SQLException {
    // Copies the first len bytes into a fresh buffer; for example a 10-byte blob truncated to 4
    // keeps indexes 0 to 3. len is cast to int, so it must fit the int range.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) len);
    bytes.write(this.bytes.toByteArray(), 0, (int) len);
    this.bytes = bytes;
  }

  /**
   * As in JDBC, pos 1 is the first byte. A request for the whole content from 1 returns a single
   * copy of the buffer instead of copying twice.
   */
  public byte[] getBytes(long pos, int length) throws SQLException {
    if ((pos == 1) && (length == bytes.size())) {
      return bytes.toByteArray();
    } else {
      byte result[] = new byte[length];
      // Turns the 1-based pos into a 0-based array index: pos 3 with length 2 copies indexes 2 and
      // 3.
      System.arraycopy(bytes.toByteArray(), (int) pos - 1, result, 0, length);

      return result;
    }
  }

  /**
   * The bytes are appended, from the start of the given array or from offset.
   */
  public int setBytes(long pos, byte[] bytes) throws SQLException {
    // pos is not used; the whole array goes on the end of the current content.
    this.bytes.write(bytes, 0, bytes.length);

    return bytes.length;
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
    this.bytes.write(bytes, offset, len);

    return len;
  }

  public long position(byte[] pattern, long start) throws SQLException {
    throw new IllegalArgumentException("position não implementado.");
  }

  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  public void free() throws SQLException {
  }

  public long position(java.sql.Blob pattern, long start) throws SQLException {
    throw new IllegalArgumentException("position não implementado.");
  }

  public OutputStream setBinaryStream(long pos) throws SQLException {
    throw new IllegalArgumentException("setBinaryStream não implementado.");
  }

  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    return null;
  }

}
