/*
 * Provides the container side for the DAO tests. It opens an H2 database in Oracle mode and
 * another in SQL Server mode, and binds both in an activated JNDI context. The fields are static
 * and guarded by a null check, so @BeforeClass, which JUnit runs for each subclass, builds them
 * only once per JVM. Before each test the Oracle database is selected, TestBean is reset and both
 * databases are emptied; after each test any open thread transaction is ended, so no transaction
 * leaks into the next one.
 */
package com.meldaria.dao;

import br.com.meldaria.jape.util.TXManagerUtil;

import exemplo.Exemplo;
import exemplo.TarefaPK;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * A parte do container nos testes: um banco H2 como Oracle e outro como SQL Server, o JNDI e a
 * transacao da thread; cada teste comeca com as tabelas vazias.
 */
public abstract class DAOTestSupport {
    protected static DataSource oracle;
    protected static DataSource sqlServer;
    protected static SimpleNamingContextBuilder jndi;

    @BeforeClass
    public static void openDatabases() throws Exception {
        // Running openDatabase twice with the same name would hit the kept-alive in-memory
        // database, whose tables already exist.
        if (oracle == null) {
            oracle = Exemplo.openDatabase("testes", false);
            sqlServer = Exemplo.openDatabase("testes-mssql", true);
            // ITEM exists only in the Oracle database; it serves the composite-key test.
            execute(oracle, "CREATE TABLE ITEM (CODTAREFA INT, SEQ INT, NOTA VARCHAR(40), PRIMARY KEY (CODTAREFA, SEQ))");
            jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
            jndi.bind("java:/OracleDS", oracle);
            jndi.bind("java:/SqlServerDS", sqlServer);
        }
    }

    @Before
    public void emptyTables() throws Exception {
        // Tests may point DataSourceName at another database, so each test starts back on Oracle.
        useDataSource("java:/OracleDS");
        TestBean.reset();
        DataSource[] all = {oracle, sqlServer };

        for (int i = 0; i < all.length; i++) {
            execute(all[i], "DELETE FROM TAREFA");
            // Resetting ULTCOD makes the first key created in every test equal to 1.
            execute(all[i], "UPDATE TGFNUM SET ULTCOD = 0");
        }

        execute(oracle, "DELETE FROM ITEM");
    }

    @After
    public void endTransaction() {
        // Not every test begins a transaction, so ending one unconditionally would be wrong here.
        if (TXManagerUtil.hasActiveTX()) {
            TXManagerUtil.endTX();
        }
    }

    protected static void useDataSource(String name) {
        jndi.bind("java:comp/env/DataSourceName", name);
    }

    protected static void execute(DataSource ds, String sql) throws Exception {
        Connection c = ds.getConnection();
        c.createStatement().execute(sql);
        c.close();
    }

    /**
     * A primeira coluna da primeira linha, ou null sem linhas.
     */
    protected static Object query(DataSource ds, String sql) throws Exception {
        Connection c = ds.getConnection();
        ResultSet rset = c.createStatement().executeQuery(sql);
        // getObject returns the JDBC type of the column, so INT values arrive as Integer; that is
        // why tests compare with new Integer(3).
        Object value = rset.next() ? rset.getObject(1) : null;
        c.close();
        return value;
    }

    protected static TarefaPK pk(int codigo) {
        return new TarefaPK(new BigDecimal(codigo));
    }
}
