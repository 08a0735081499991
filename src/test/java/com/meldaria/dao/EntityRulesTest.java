/*
 * Checks DAO rules beyond plain create, load and store. The tests cover each kind of key
 * numbering, rollback marking on failures, fat-key finders that cache rows, and what changes
 * between the Oracle and SQL Server data sources chosen through DataSourceName. They use TestBean,
 * whose static settings some tests change and TestBean.reset restores before each test, and
 * ItemBean, declared here with a two-column key.
 */
package com.meldaria.dao;

import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import exemplo.TarefaPK;
import exemplo.TarefaVO;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.NoSuchEntityException;
import javax.sql.DataSource;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Geracao de chaves, falhas que marcam rollback, fat key e o que cada fabricante muda.
 */
public class EntityRulesTest extends DAOTestSupport {

    private static TarefaPK create(String descricao) throws Exception {
        TarefaVO vo = new TarefaVO();
        vo.setDescricao(descricao);
        vo.setCodcat(new BigDecimal(1));
        // A null key in the context marks a new entity; the returned key is the one the DAO
        // numbered.
        return new TestBean(null).ejbCreate(vo);
    }

    @Test
    public void incrementByFileSkipsCodesInUseAndWritesThemBack() throws Exception {
        // Codes 1 and 2 are already taken while ULTCOD is still 0, so the numbering must skip
        // them: the test expects key 3 and ULTCOD written back as 3.
        execute(oracle, "INSERT INTO TAREFA (CODTAREFA, CODCAT) VALUES (1, 1)");
        execute(oracle, "INSERT INTO TAREFA (CODTAREFA, CODCAT) VALUES (2, 1)");
        List statements = new ArrayList();
        // The proxy records every PreparedStatement prepared during the create, so the loop below
        // can check that each one was closed.
        jndi.bind("java:/GravadoDS", recording(oracle, DataSource.class, statements));
        useDataSource("java:/GravadoDS");
        assertEquals(pk(3), create("Terceira"));
        assertEquals(new Integer(3), query(oracle, "SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TAREFA'"));

        for (int i = 0; i < statements.size(); i++) {
            assertTrue("statement " + i + " aberto", ((PreparedStatement) statements.get(i)).isClosed());
        }
    }

    /**
     * target, com os statements preparados nas suas conexoes guardados em statements.
     */
    private static Object recording(final Object target, Class type, final List statements) {
        // The proxy covers one interface; recursion wraps each Connection the data source returns,
        // so statements prepared on those connections are recorded too.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Object result;

                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Rethrowing the cause lets the DAO see the real SQLException instead of
                    // InvocationTargetException.
                    throw e.getCause();
                }

                if (result instanceof PreparedStatement) {
                    statements.add(result);
                }

                // Statements are returned unwrapped, so isClosed in the test asks the real
                // statement.
                return result instanceof Connection ? recording(result, Connection.class, statements) : result;
            }
        });
    }

    @Test
    public void incrementByFileWithoutItsNumberingRowFailsAndMarksRollback() throws Exception {
        // Deleting TGFNUM leaves no numbering row. The finally block puts it back, because
        // emptyTables only resets ULTCOD and never inserts the row.
        execute(oracle, "DELETE FROM TGFNUM");
        TestBean bean = new TestBean(null);

        try {
            bean.ejbCreate(new TarefaVO());
            fail();
        } catch (CreateException e) {
            // The check requires the word to appear after some prefix; a message starting with it
            // would fail.
            assertTrue(e.getMessage().indexOf("numeração") > 0);
        } finally {
            execute(oracle, "INSERT INTO TGFNUM VALUES ('TAREFA', 1, 0)");
        }

        assertTrue(bean.context.getRollbackOnly());
    }

    @Test
    public void failedInsertMarksRollbackOnly() throws Exception {
        TestBean bean = new TestBean(null);
        TarefaVO vo = new TarefaVO();
        // No CATEGORIA 9 exists, so the REFERENCES constraint makes the insert fail and no TAREFA
        // row remains.
        vo.setCodcat(new BigDecimal(9));

        try {
            bean.ejbCreate(vo);
            fail("CATEGORIA 9 does not exist");
        } catch (CreateException expected) {
        }

        assertTrue(bean.context.getRollbackOnly());
        assertNull(query(oracle, "SELECT 1 FROM TAREFA"));
    }

    @Test
    public void incrementByLastTakesMaxPlusOne() throws Exception {
        // MAX + 1 over existing keys: the empty table gives 1, and after the row is renumbered to
        // 41 the next key is 42.
        TestBean.incrementType = DBColumn.INCREMENT_BY_LAST;
        assertEquals(pk(1), create("Primeira"));
        execute(oracle, "UPDATE TAREFA SET CODTAREFA = 41");
        assertEquals(pk(42), create("Segunda"));
    }

    @Test
    public void incrementByGeneratorUsesTheNamedClass() throws Exception {
        // The generator named by TestBean yields 100 and then 101.
        TestBean.incrementType = DBColumn.INCREMENT_BY_GENERATOR;
        assertEquals(pk(100), create("Primeira"));
        assertEquals(pk(101), create("Segunda"));
    }

    @Test
    public void compositeKeyIncrementsWithinTheOtherKeyColumns() throws Exception {
        // The MAX is restricted to the other key column, so each task numbers its items on its
        // own.
        assertEquals("SELECT MAX(ITEM.SEQ) FROM ITEM WHERE ITEM.CODTAREFA = ?",
                new ItemBean().getRuntimeMetaData().getJdbcAutoIncrement());
        // Task 7 already has SEQ 5, so its next item gets 6, while task 1 starts at 1 and then 2.
        execute(oracle, "INSERT INTO ITEM VALUES (7, 5, 'outra tarefa')");
        assertEquals("1-1", new ItemBean().create(1));
        assertEquals("1-2", new ItemBean().create(1));
        assertEquals("7-6", new ItemBean().create(7));
    }

    @Test
    public void aNullKeyElementFailsBeforeAnySql() throws Exception {
        // The key has a null element: ejbLoad fails with NoSuchEntityException naming
        // TAREFA.CODTAREFA, before any SQL runs.
        TestBean bean = new TestBean(new TarefaPK(null));
        bean.ejbActivate();

        try {
            bean.ejbLoad();
            fail();
        } catch (NoSuchEntityException e) {
            assertTrue(e.getMessage().indexOf("Elemento de PK não pode ser nulo: TAREFA.CODTAREFA") > 0);
        }

        assertTrue(bean.context.getRollbackOnly());
    }

    @Test
    public void fatKeyFinderCachesTheRowsThatLoadThenUses() throws Exception {
        TestBean.fatKey = true;
        TarefaPK pk = create("Fat");
        RuntimeMetaData meta = TestBean.runtime;
        // With a fat key, the finder query is the full select plus the join condition, so it reads
        // whole rows rather than keys only.
        assertEquals(meta.getJdbcSelect() + " WHERE TAREFA.CODCAT = CATEGORIA.CODCAT", meta.getJdbcFindAll());

        Collection found = new TestBean(null).findAll();
        // The row is changed after the finder ran. The first load gets the cached "Fat"; the
        // second load reads the database and sees "Depois".
        execute(oracle, "UPDATE TAREFA SET DESCRICAO = 'Depois'");
        assertEquals(1, found.size());
        assertEquals("Fat", EntityTest.column(TestBean.load(pk), "DESCRICAO").getData());
        // the cached row is handed out once
        assertEquals("Depois", EntityTest.column(TestBean.load(pk), "DESCRICAO").getData());

        // findPrimaryKey caches the row as well, so the next load still returns "Depois" after the
        // update to "Outra".
        assertTrue(new TestBean(null).findPrimaryKey(pk));
        execute(oracle, "UPDATE TAREFA SET DESCRICAO = 'Outra'");
        assertEquals("Depois", EntityTest.column(TestBean.load(pk), "DESCRICAO").getData());
    }

    @Test
    public void sqlServerTrimsTextOracleKeepsIt() throws Exception {
        String[] names = {"java:/OracleDS", "java:/SqlServerDS" };
        DataSource[] databases = {oracle, sqlServer };
        // Expected values by index: Oracle keeps the trailing spaces, SQL Server trims them.
        String[] loaded = {"Espaço  ", "Espaço" };

        for (int i = 0; i < names.length; i++) {
            // Resetting lets the runtime be rebuilt against the newly selected data source; the
            // type check below expects 0 for Oracle and 1 for SQL Server.
            TestBean.reset();
            useDataSource(names[i]);
            execute(databases[i], "INSERT INTO TAREFA (CODTAREFA, DESCRICAO, CODCAT) VALUES (1, 'Espaço  ', 1)");
            assertEquals(loaded[i], EntityTest.column(TestBean.load(pk(1)), "DESCRICAO").getData());
            assertEquals(i, TestBean.runtime.getDatabaseInfo().getDatabaseType());
        }
    }

    @Test
    public void leftJoinSyntaxDependsOnTheVendor() {
        DBColumnMetaData meta = new DBColumnMetaData(BigDecimal.class);
        meta.setTable("I");
        meta.setMappingColumn("codprod");
        meta.setForeignKeyRole("P", DBColumn.LEFT_JOIN);
        // Oracle marks the outer join with (+) on the foreign side, SQL Server uses *=; column
        // names come out uppercased.
        assertEquals("I.CODPROD = P.CODPROD (+)", meta.getJoinExpression(RuntimeMetaData.ORACLE));
        assertEquals("I.CODPROD *= P.CODPROD", meta.getJoinExpression(RuntimeMetaData.MS_SQL));

        meta.setForeignKeyRole("P", DBColumn.INNER_JOIN);
        // The foreign column overrides the default, which otherwise reuses the mapping column's
        // name.
        meta.setForeignColumn("codigo");
        assertEquals("I.CODPROD = P.CODIGO", meta.getJoinExpression(RuntimeMetaData.MS_SQL));
    }

    /** Itens de uma tarefa: chave (CODTAREFA, SEQ), SEQ numerado por MAX + 1 dentro da tarefa. */
    abstract static class ItemBeanAbstract extends AbstractDAO {
        protected DBColumn mapNOTA;
        protected DBColumn mapSEQ;
        protected DBColumn mapCODTAREFA;

        ItemBeanAbstract() {
            super("ITEM");
        }

        protected void init() {
            DBColumnMetaData tarefa = new DBColumnMetaData(BigDecimal.class);
            // No increment type: CODTAREFA is supplied by the caller, and only SEQ is numbered.
            tarefa.setPKRole(0);
            mapCODTAREFA = new DBColumn(null, tarefa);
            DBColumnMetaData seq = new DBColumnMetaData(BigDecimal.class);
            seq.setPKRole(1, DBColumn.INCREMENT_BY_LAST);
            mapSEQ = new DBColumn(null, seq);
            mapNOTA = new DBColumn(null, new DBColumnMetaData(String.class));
        }

        String create(int tarefa) throws Exception {
            // Gives the bean a context with a null key, the state of a new entity, before the
            // insert.
            setEntityContext(new standin.EntityContextStandIn(null));
            mapCODTAREFA.setData(new BigDecimal(tarefa));
            mapNOTA.setData("nota");
            createRowAtDatabase();
            // Returns task and sequence joined, for example "7-6".
            return mapCODTAREFA.getData() + "-" + mapSEQ.getData();
        }
    }

    static class ItemBean extends ItemBeanAbstract {
        /**
         * Static like TarefaBean's, so the first instance builds the metadata and later ones share
         * it.
         */
        static RuntimeMetaData runtime;

        protected void setRuntimeMetaData(RuntimeMetaData metadata) {
            runtime = metadata;
        }

        protected RuntimeMetaData getRuntimeMetaData() {
            return runtime;
        }

        protected void beforeDestroy() {
        }

        protected String getDescription() {
            return "Itens";
        }

        protected GenericPK buildPrimaryKey(Object[] columns) {
            // Returns null because these tests read the columns directly and never build a key.
            return null;
        }

        protected void makeClean() {
        }

        protected void makeDirty() {
        }
    }
}
