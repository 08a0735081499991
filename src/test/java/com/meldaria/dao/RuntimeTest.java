/*
 * Checks how the vendor name reported by the data source chooses the SQL that is written and
 * whether a bean may start, and checks the registry of runtimes and descriptions that the beans
 * fill.
 */
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import exemplo.TarefaBean;

import java.util.Map;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.VendorDataSource;

/**
 * O fabricante do banco, o SQL de cada fabricante e o registro de runtimes.
 */
public class RuntimeTest extends DAOTestSupport {

    @Test
    public void prepareSqlWritesTheVendorsNullFunction() {
        String sql = "SELECT $P{null.value}(A, 0), $P{null.value}(B, 1) FROM T";
        // $P{null.value} becomes the vendor's null function: NVL with the default data source, and
        // ISNULL once the SQL Server one is used.
        assertEquals("SELECT NVL(A, 0), NVL(B, 1) FROM T", new TarefaBean().prepareSql(sql).toString());
        useDataSource("java:/SqlServerDS");
        assertEquals("SELECT ISNULL(A, 0), ISNULL(B, 1) FROM T", new TestBean(null).prepareSql(sql).toString());
    }

    @Test
    public void anotherVendorIsRefused() throws Exception {
        jndi.bind("java:/OutroDS", new VendorDataSource(oracle, "PostgreSQL"));
        useDataSource("java:/OutroDS");

        try {
            new TestBean(null);
            fail();
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();

            // The vendor message sits at the bottom of the cause chain, so the loop walks down to
            // the deepest cause.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }

            assertEquals("Banco de dados não suportado: PostgreSQL", cause.getMessage());
        }

        // The refused vendor leaves no runtime stored.
        assertNull(TestBean.runtime);
    }

    @Test
    public void registryListsInvalidatesAndRefusesUnknownNames() throws Exception {
        // Building one bean of each class registers its runtime and description before the lookups
        // below.
        new TestBean(null);
        new TarefaBean();
        Map descriptions = DAORuntimeRegister.getDescriptions();
        assertEquals("Tarefas", descriptions.get(TarefaBean.class.getName()));
        assertEquals("Tarefas de teste", descriptions.get(TestBean.class.getName()));

        RuntimeMetaData tarefa = DAORuntimeRegister.getDAORuntime(TarefaBean.class.getName());
        long before = System.currentTimeMillis();
        DAORuntimeRegister.invalidateCache();
        // invalidateCache with no name stamps both runtimes with the current time.
        assertTrue(tarefa.getLastCacheInvalidation() >= before);
        assertTrue(TestBean.runtime.getLastCacheInvalidation() >= before);

        try {
            DAORuntimeRegister.invalidateCache("NaoExiste");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Entidade não encontrada: NaoExiste", e.getMessage());
        }
    }
}
