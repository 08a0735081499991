/*
 * Checks LobManager for each database vendor and the in-memory LOB columns. On SQL Server, empty
 * LOBs are built in memory and written through JDBC. On Oracle, they come from the driver, and
 * writing to them needs a live server. A Blob handed to a String column is kept as its text.
 */
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.BlobColumn;
import com.meldaria.dao.dbcolumns.ClobColumn;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.io.BufferedReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * LOBs vazios e escritos por fabricante, os LOBs em memoria e um Blob dado a uma coluna.
 */
public class LobTest extends DAOTestSupport {

    @Test
    public void sqlServerLobsAreEmptyInMemoryAndWrittenThroughJdbc() throws Exception {
        LobManager lobs = new LobManager(RuntimeMetaData.MS_SQL);
        // The in-memory empty LOBs report a length of 1, not 0.
        assertEquals(1, lobs.buildEmptyBlob().length());
        assertEquals(1, lobs.buildEmptyClob().length());

        Connection c = sqlServer.getConnection();
        Blob blob = c.createBlob();
        lobs.writeToBLOB(blob, "bytes".getBytes());
        assertEquals("bytes", new String(blob.getBytes(1, (int) blob.length())));
        Clob clob = c.createClob();
        lobs.writeToCLOB(clob, "texto".toCharArray());
        assertEquals("texto", clob.getSubString(1, (int) clob.length()));
        c.close();

        // The stored CLOB starts out longer than the new text, and overwriting alone would leave
        // "novo antigo", so the result "novo" shows the old tail is cut.
        StringBuffer stored = new StringBuffer("texto antigo");
        lobs.writeToCLOB(sqlServerClob(stored), "novo".toCharArray());
        assertEquals("novo", stored.toString());
    }

    /**
     * Um CLOB ja gravado, como o do driver do SQL Server: escreve a partir da posicao dada, sobre o
     * que ja tem, e corta com truncate.
     */
    private static Clob sqlServerClob(final StringBuffer text) {
        // Only length and truncate are handled by name; any other call is taken as a writer
        // request whose first argument is a 1-based Long position.
        return (Clob) Proxy.newProxyInstance(Clob.class.getClassLoader(), new Class[] {Clob.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("length")) {
                    return new Long(text.length());
                } else if (method.getName().equals("truncate")) {
                    text.setLength(((Long) args[0]).intValue());
                    return null;
                }

                // JDBC positions start at 1, while StringBuffer indexes start at 0.
                final int start = ((Long) args[0]).intValue() - 1;
                return new StringWriter() {
                    public void close() {
                        // Nothing reaches text until close, so the writer must be closed for the
                        // write to show.
                        text.replace(start, start + getBuffer().length(), toString());
                    }
                };
            }
        });
    }

    @Test
    public void oracleLobsComeFromTheDriverAndNeedALiveServerToWrite() {
        LobManager lobs = new LobManager(RuntimeMetaData.ORACLE);
        Blob blob = lobs.buildEmptyBlob();
        assertEquals("oracle.sql.BLOB", blob.getClass().getName());

        try {
            lobs.writeToBLOB(blob, "bytes".getBytes());
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Erro ao escrever em um BLOB"));
        }

        assertEquals("oracle.sql.CLOB", lobs.buildEmptyClob().getClass().getName());
        // A vendor code other than those above gives no empty BLOB.
        assertNull(new LobManager(2).buildEmptyBlob());
    }

    @Test
    public void inMemoryLobsKeepWhatIsWritten() throws Exception {
        BlobColumn blob = new BlobColumn(4);
        blob.setBytes(1, "ab".getBytes());
        // Offset 1, length 2 of "xcd" is "cd", written at positions 3–4 after "ab" at 1–2, so the
        // blob reads "abcd".
        blob.setBytes(3, "xcd".getBytes(), 1, 2);
        assertEquals("abcd", new String(blob.getBytes(1, (int) blob.length())));
        assertEquals("bc", new String(blob.getBytes(2, 2)));
        blob.truncate(1);
        assertEquals(1, blob.length());

        ClobColumn clob = new ClobColumn("ação€".toCharArray());
        assertEquals("ação€", new BufferedReader(clob.getCharacterStream()).readLine());
        byte[] ascii = new byte[5];
        clob.getAsciiStream().read(ascii);
        // Decoded as ISO-8859-1, ã and ç survive, while €, which is outside that set, becomes ?;
        // the five chars give five bytes.
        assertEquals("ação?", new String(ascii, "ISO-8859-1"));
    }

    @Test
    public void aBlobGivenToAColumnIsKeptAsItsText() throws Exception {
        Connection c = oracle.getConnection();
        Blob blob = c.createBlob();
        blob.setBytes(1, "conteúdo".getBytes());
        DBColumn column = new DBColumn(null, new DBColumnMetaData(String.class));
        column.setData(blob);
        // The connection closes before getData, so the column took the text when setData ran.
        c.close();
        assertEquals("conteúdo", column.getData());

        LobManager lobs = new LobManager(RuntimeMetaData.MS_SQL);
        Blob memory = lobs.buildEmptyBlob();
        lobs.writeToBLOB(memory, "conteúdo antigo".getBytes());
        // The second write replaces the whole content; writing in place over "conteúdo antigo"
        // would read "novoeúdo antigo".
        lobs.writeToBLOB(memory, "novo".getBytes());
        column.setData(memory);
        assertEquals("novo", column.getData());
    }
}
