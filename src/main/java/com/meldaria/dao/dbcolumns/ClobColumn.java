/*
 * Wraps a character array as an in-memory, read-only JDBC Clob. Reads go through
 * getCharacterStream, which builds a String from the array, or through getAsciiStream, which
 * encodes the same text as ISO-8859-1 bytes. length reports the array size. The methods that
 * write, search, truncate or take a substring throw SQLException.
 */
package com.meldaria.dao.dbcolumns;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class ClobColumn implements Clob {

  /**
   * Held by reference from the constructor, not copied, so later changes the caller makes to the
   * array show in every read.
   */
  private char chars[];

  public ClobColumn(char chars[]) {
    this.chars = chars;
  }

  public static ClobColumn buildEmptyClob() {
    // The empty clob holds one NUL character, so length() returns 1 rather than 0.
    return new ClobColumn(new char[] {'\0' });
  }

  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw new SQLException("setAsciiStream(long pos) não implementado.");
  }

  public InputStream getAsciiStream() throws SQLException {
    try {
      // ISO-8859-1 gives exactly one byte per char, so the stream's byte count equals length().
      return new ByteArrayInputStream(new String(chars).getBytes("ISO-8859-1"));
    } catch (Exception e) {
      // The encoding failure is rethrown as SQLException with the original kept as its cause, to
      // fit the checked exception the Clob method declares.
      SQLException error = new SQLException(e.getMessage());
      error.initCause(e);
      throw error;
    }
  }

  public Writer setCharacterStream(long pos) throws SQLException {
    throw new SQLException("setCharacterStream(long pos) não implementado.");
  }

  public Reader getCharacterStream() throws SQLException {
    return new StringReader(new String(chars));
  }

  public int setString(long pos, String text) throws SQLException {
    throw new SQLException("setString(long pos, String str) não implementado.");
  }

  public int setString(long pos, String text, int offset, int len) throws SQLException {
    throw new SQLException("setString(long pos, String str, int offset, int len) não implementado.");
  }

  public String getSubString(long pos, int length) throws SQLException {
    throw new SQLException("getSubString(long pos, int length) não implementado.");
  }

  public long length() throws SQLException {
    return chars.length;
  }

  public long position(String searchstr, long start) throws SQLException {
    throw new SQLException("position(String searchstr, long start) não implementado.");
  }

  public long position(Clob searchstr, long start) throws SQLException {
    throw new SQLException("position(Clob searchstr, long start) não implementado.");
  }

  public void truncate(long len) throws SQLException {
    throw new SQLException("truncate(long len) não implementado.");
  }

  public void free() throws SQLException {
    
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException {
    return null;
  }
  
}
