/*
 * Creates empty LOBs and overwrites LOB contents in ways that depend on the database type given at
 * construction. For Oracle it reaches the driver's oracle.sql.BLOB and CLOB classes only through
 * reflection, so no compile-time reference to that driver is needed. For SQL Server it uses
 * standard java.sql Blob and Clob calls and the BlobColumn and ClobColumn factories. For any other
 * type the builders return null and the writers do nothing. Errors are rethrown as
 * IllegalStateException with the cause attached.
 */
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.BlobColumn;
import com.meldaria.dao.dbcolumns.ClobColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;

// databaseType: 0 = Oracle, 1 = SQL Server
public class LobManager {
    /**
     * Compared against RuntimeMetaData.ORACLE and MS_SQL; any other value makes each method return
     * null or do nothing.
     */
    private int databaseType;

    public LobManager(int databaseType) {
        this.databaseType = databaseType;
    }

    public Blob buildEmptyBlob() {
        Blob blob = null;
        switch (databaseType) {
            case RuntimeMetaData.ORACLE:
                try {
                    Class clazz = Class.forName("oracle.sql.BLOB");
                    // A null parameter-type array finds the no-argument empty_lob, and invoking it
                    // with a null target calls it as a static method.
                    Method m = clazz.getMethod("empty_lob",null);
                    blob = (Blob) m.invoke(null,null);
                } catch (Exception e) {
                    IllegalStateException error = new IllegalStateException("Erro ao montar um BLOB: " + e.getMessage());
                    error.initCause(e);
                    throw error;
                }
                break;
            case RuntimeMetaData.MS_SQL:
                // SQL Server empty LOBs come from the BlobColumn factory rather than from the
                // driver.
                blob = BlobColumn.buildEmptyBlob();
                break;
            default:
        }
        return blob;
    }

    /**
     * Follows buildEmptyBlob for character LOBs, using oracle.sql.CLOB and ClobColumn.
     */
    public Clob buildEmptyClob() {
        Clob clob = null;
        switch (databaseType) {
            case RuntimeMetaData.ORACLE:
                try {
                    Class clazz = Class.forName("oracle.sql.CLOB");
                    Method m = clazz.getMethod("empty_lob",null);
                    clob = (Clob) m.invoke(null,null);
                } catch (Exception e) {
                    IllegalStateException error = new IllegalStateException("Erro ao montar um CLOB: " + e.getMessage());
                    error.initCause(e);
                    throw error;
                }
                break;
            case RuntimeMetaData.MS_SQL:
                clob = ClobColumn.buildEmptyClob();
                break;
            default:
        }
        return clob;
    }

    /**
     * Replaces the whole content of blob with byteArray. For Oracle, blob must be an
     * oracle.sql.BLOB instance; otherwise the reflective call fails and is rethrown as
     * IllegalStateException.
     */
    public void writeToBLOB(Blob blob, byte[] byteArray) {
        switch (databaseType) {
            case RuntimeMetaData.ORACLE:
                try {
                    Class clazz = Class.forName("oracle.sql.BLOB");
                    // trim(0) empties the existing BLOB before writing, so shorter new content
                    // leaves none of the old bytes behind.
                    Method trim = clazz.getMethod("trim", long.class);
                    trim.invoke(blob,new Long(0));
                    Method m = clazz.getMethod("getBinaryOutputStream",null);
                    DataOutputStream dout = new DataOutputStream((OutputStream) m.invoke(blob,null));
                    dout.write(byteArray);
                    dout.flush();
                    dout.close();
                } catch (Exception e) {
                    IllegalStateException error = new IllegalStateException("Erro ao escrever em um BLOB: " + e.getMessage());
                    error.initCause(e);
                    throw error;
                }
                break;
            case RuntimeMetaData.MS_SQL:
                try {
                    // Existing content, if any, is cut to zero length first, as for Oracle; JDBC
                    // LOB positions start at 1, so the bytes are written from the start.
                    if (blob.length() > 0) {
                        blob.truncate(0);
                    }
                    blob.setBytes(1,byteArray);
                } catch (Exception e) {
                    IllegalStateException error = new IllegalStateException("Erro ao escrever em um BLOB: " + e.getMessage());
                    error.initCause(e);
                    throw error;
                }
                break;
            default:
        }
    }

    public void writeToCLOB(Clob clob, char[] charArray) {
        // Unlike writeToBLOB, a single try covers both branches, so reflection and write errors on
        // either database become the same IllegalStateException.
        try {
            Method   m;
            Writer charWriter;
            switch (databaseType) {
                case RuntimeMetaData.ORACLE:
                    Class clazz = Class.forName("oracle.sql.CLOB");
                    Method trim = clazz.getMethod("trim", long.class);
                    // trim(0) clears the existing characters first, as is done for BLOBs.
                    trim.invoke(clob,new Long(0));
                    // Characters go to the CLOB's character stream, so no charset converts them.
                    m = clazz.getMethod("getCharacterOutputStream", null);
                    charWriter = (Writer) m.invoke(clob, null);
                    charWriter.write(charArray);
                    charWriter.flush();
                    charWriter.close();
                    break;
                case RuntimeMetaData.MS_SQL:
                    // Existing content, if any, is cut to zero length first; writes from the
                    // first character position.
                    if (clob.length() > 0) {
                        clob.truncate(0);
                    }
                    charWriter = clob.setCharacterStream(1L);
                    charWriter.write(charArray);
                    charWriter.flush();
                    charWriter.close();
                    break;
                default:
            }
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException("Erro ao escrever em um CLOB: " + e.getMessage());
            error.initCause(e);
            throw error;
        }
    }
}
