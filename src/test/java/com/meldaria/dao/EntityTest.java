/*
 * Exercises the Tarefa entity against the Oracle-mode database. The tests cover building and
 * sharing the runtime metadata, create with defaults, load with the joined column, passivate and
 * activate, storing only dirty columns, remove, the key finder, and the value-object round trip,
 * including cache invalidation and the three synchronize strategies. column finds a bean's
 * DBColumn by its mapping name. fieldOf reaches the VO holders by reflection, so a test can set a
 * value without marking it dirty.
 */
package com.meldaria.dao;

import br.com.meldaria.jape.dao.TXUpdateRegistry;
import br.com.meldaria.jape.util.TXManagerUtil;

import com.meldaria.dao.client.vo.FieldVO;
import com.meldaria.dao.client.vo.FieldVisitor;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnListener;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import exemplo.Exemplo;
import exemplo.TarefaBean;
import exemplo.TarefaPK;
import exemplo.TarefaVO;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Mapear, criar, carregar, gravar, remover e achar uma entidade, e o value object de ida e volta.
 */
public class EntityTest extends DAOTestSupport {

    static DBColumn column(AbstractDAO bean, String name) {
        // Matching is exact on the uppercase column name; an unknown name throws
        // IllegalArgumentException rather than returning null.
        DBColumn[] columns = bean.getDataColumns();

        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getMappingColumn().equals(name)) {
                return columns[i];
            }
        }

        throw new IllegalArgumentException(name);
    }

    @Test
    public void firstInstanceBuildsAndRegistersTheRuntimeLaterOnesBindTheirColumns() {
        TestBean first = new TestBean(null);
        // The registry is keyed by class name and holds the very object kept in TestBean's static
        // field.
        RuntimeMetaData meta = DAORuntimeRegister.getDAORuntime(TestBean.class.getName());
        assertSame(TestBean.runtime, meta);
        assertEquals(RuntimeMetaData.ORACLE, meta.getDatabaseInfo().getDatabaseType());
        assertTrue(meta.getJdbcSelect().startsWith("SELECT TAREFA.CODTAREFA,"));
        assertEquals(" WHERE TAREFA.CODTAREFA = ?", meta.getJdbcWherePK());
        assertEquals(" AND TAREFA.CODCAT = CATEGORIA.CODCAT", meta.getJdbcWhereFK());
        assertEquals("DELETE FROM TAREFA WHERE TAREFA.CODTAREFA = ?", meta.getDeleteSQL());
        assertEquals("SELECT TAREFA.CODTAREFA FROM TAREFA", meta.getJdbcFindAll());
        assertEquals("SELECT TAREFA.CODTAREFA FROM TAREFA WHERE TAREFA.CODTAREFA = ?", meta.getJdbcFindPK());
        assertEquals("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TAREFA' AND CODEMP = 1", meta.getJdbcAutoIncrement());
        // DESCRICAO is declared first but has order-by position 2
        assertEquals(" ORDER BY TAREFA.DTPRAZO,TAREFA.DESCRICAO", meta.getJdbcOrderBy());

        TestBean second = new TestBean(null);
        assertSame(meta, TestBean.runtime);
        // The metadata is shared, but each instance binds its own DBColumn objects, so beans never
        // share column values.
        assertNotSame(first.getDataColumnsPK()[0], second.getDataColumnsPK()[0]);
        assertEquals("CODTAREFA", second.getDataColumnsPK()[0].getMappingColumn());
        assertEquals("CODCAT", second.getDataColumnsFK()[0].getMappingColumn());
    }

    @Test
    public void createInsertsTheRowWithDefaultsAndANumberedKey() throws Exception {
        TarefaPK pk = Exemplo.create("Nova", "01-02-2027");
        assertEquals(pk(1), pk);
        assertEquals("N", query(oracle, "SELECT CONCLUIDA FROM TAREFA WHERE CODTAREFA = 1"));
        assertEquals(new Integer(1), query(oracle, "SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TAREFA'"));
    }

    @Test
    public void loadReadsTheRowAndItsJoinedColumnPassivateEmptiesIt() throws Exception {
        TarefaPK pk = Exemplo.create("Carregar", "01-02-2027");
        TarefaBean bean = Exemplo.load(pk);
        assertEquals("Carregar", column(bean, "DESCRICAO").getData());
        assertEquals("Administrativo", column(bean, "NOMECAT").getData());
        // A freshly loaded column is clean, so an immediate store would write nothing.
        assertFalse(column(bean, "DESCRICAO").isDirty());

        bean.ejbPassivate();
        // Passivation drops the loaded values; activate followed by ejbLoad reads them again.
        assertNull(column(bean, "DESCRICAO").getData());
        bean.ejbActivate();
        bean.ejbLoad();
        assertEquals("Carregar", column(bean, "DESCRICAO").getData());

        // The row is deleted behind the bean, so the next ejbLoad throws NoSuchEntityException.
        execute(oracle, "DELETE FROM TAREFA");

        try {
            bean.ejbLoad();
            fail();
        } catch (NoSuchEntityException expected) {
        }
    }

    @Test
    public void storeUpdatesOnlyDirtyColumnsAndRegistersTheTable() throws Exception {
        TarefaBean bean = Exemplo.load(Exemplo.create("Antes", "01-02-2027"));
        // The row changes outside the bean, which still holds the old 'N'.
        execute(oracle, "UPDATE TAREFA SET CONCLUIDA = 'S'");
        // The transaction lets the store register TAREFA in TXUpdateRegistry; endTransaction
        // closes it after the test.
        TXManagerUtil.beginTX();
        column(bean, "DESCRICAO").setData("Depois");
        bean.ejbStore();
        assertEquals("Depois", query(oracle, "SELECT DESCRICAO FROM TAREFA"));
        // CONCLUIDA was not dirty, so the bean's stale 'N' was not written
        assertEquals("S", query(oracle, "SELECT CONCLUIDA FROM TAREFA"));
        assertTrue(TXUpdateRegistry.isTableUpdatedOnCurrentTX("TAREFA"));
    }

    @Test
    public void storeWithNothingDirtyRunsNoSql() throws Exception {
        TarefaBean bean = Exemplo.load(Exemplo.create("Limpo", "01-02-2027"));
        // With the row gone and nothing dirty, ejbStore succeeds only because it runs no UPDATE.
        execute(oracle, "DELETE FROM TAREFA");
        bean.ejbStore();

        // Once a column is dirty, the UPDATE finds no row and NoSuchEntityException follows.
        column(bean, "DESCRICAO").setData("Sujo");

        try {
            bean.ejbStore();
            fail("an UPDATE that finds no row fails");
        } catch (NoSuchEntityException expected) {
        }
    }

    @Test
    public void storeBindsNullsByColumnType() throws Exception {
        TarefaBean bean = Exemplo.load(Exemplo.create("Nulos", "01-02-2027"));
        // The three nulls cover a String, a Timestamp and a BigDecimal column, each bound with its
        // own type.
        column(bean, "DESCRICAO").setData(null);
        column(bean, "DTPRAZO").setData(null);
        column(bean, "CODCAT").setData(null);
        bean.ejbStore();
        assertNull(query(oracle, "SELECT 1 FROM TAREFA WHERE DESCRICAO IS NOT NULL OR DTPRAZO IS NOT NULL OR CODCAT IS NOT NULL"));
        assertEquals("N", query(oracle, "SELECT CONCLUIDA FROM TAREFA"));
    }

    @Test
    public void removeDeletesTheRowAndFailsWhenItIsGone() throws Exception {
        TarefaPK pk = Exemplo.create("Remover", "01-02-2027");
        TarefaBean bean = Exemplo.load(pk);
        bean.ejbRemove();
        assertNull(query(oracle, "SELECT 1 FROM TAREFA"));

        try {
            // The second delete matches no row and surfaces as RemoveException.
            bean.ejbRemove();
            fail();
        } catch (RemoveException expected) {
        }
    }

    @Test
    public void findPrimaryKeyTellsWhetherTheRowExists() throws Exception {
        TarefaPK pk = Exemplo.create("Achar", "01-02-2027");
        TarefaBean bean = Exemplo.newBean(null);
        assertTrue(bean.findPrimaryKey(pk));
        assertFalse(bean.findPrimaryKey(pk(99)));
    }

    @Test
    public void valueObjectCarriesTheLoadedRowByFieldName() throws Exception {
        TarefaBean bean = Exemplo.load(Exemplo.create("VO", "01-02-2027"));
        TarefaVO vo = (TarefaVO) bean.getValueObject();
        assertEquals(new BigDecimal(1), vo.getCodtarefa());
        assertEquals("VO", vo.getDescricao());
        assertEquals("Administrativo", vo.getNomecat());
        // The default 'N' reads back as false.
        assertFalse(vo.getConcluida());
    }

    @Test
    public void valueObjectIsReloadedAfterAnUpdateInTheSameTransaction() throws Exception {
        TarefaPK pk = Exemplo.create("Primeira", "01-02-2027");
        TarefaBean reader = Exemplo.load(pk);
        // The reader loaded before the transaction began; the writer's store inside it forces the
        // reader to reload.
        TXManagerUtil.beginTX();
        TarefaBean writer = Exemplo.load(pk);
        column(writer, "DESCRICAO").setData("Segunda");
        writer.ejbStore();
        assertEquals("Segunda", ((TarefaVO) reader.getValueObject()).getDescricao());
    }

    @Test
    public void valueObjectIsReloadedOnlyWhenTheCacheWasInvalidatedAfterTheLoad() throws Exception {
        TarefaBean bean = Exemplo.load(Exemplo.create("Cache", "01-02-2027"));
        execute(oracle, "UPDATE TAREFA SET DESCRICAO = 'Fora'");
        // The outside update is not seen, since the cache is still valid.
        assertEquals("Cache", ((TarefaVO) bean.getValueObject()).getDescricao());

        // The pause keeps the invalidation time later than the load time, which the reload depends
        // on.
        Thread.sleep(5);
        DAORuntimeRegister.invalidateCache(TarefaBean.class.getName());
        assertEquals("Fora", ((TarefaVO) bean.getValueObject()).getDescricao());
    }

    @Test
    public void setValueObjectCopiesTheDirtyFieldsAndStores() throws Exception {
        TarefaBean bean = Exemplo.load(Exemplo.create("Original", "01-02-2027"));
        TarefaVO vo = (TarefaVO) bean.getValueObject();
        vo.setConcluida(true);
        // Only concluida is dirty, so DESCRICAO keeps "Original" while CONCLUIDA becomes 'S' in
        // the database.
        bean.setValueObject(vo);
        assertEquals("S", query(oracle, "SELECT CONCLUIDA FROM TAREFA"));
        assertEquals("Original", query(oracle, "SELECT DESCRICAO FROM TAREFA"));
    }

    @Test
    public void synchronizeStrategiesPickTheFieldsToCopy() throws Exception {
        TarefaBean bean = Exemplo.load(Exemplo.create("Original", "01-02-2027"));
        TarefaVO vo = (TarefaVO) bean.getValueObject();
        vo.setConcluida(true);
        // Values set through FieldVisitor do not mark the holder dirty, as the ONLY_DIRTY step
        // below shows.
        FieldVisitor.setFieldValue(fieldOf(vo, "descricao"), "Limpo");
        FieldVisitor.setFieldValue(fieldOf(vo, "codcat"), null);

        // ONLY_DIRTY copies concluida and ignores the clean "Limpo".
        bean.synchronizeFieldsWithVO(vo, GenericVO.ONLY_DIRTY);
        assertEquals("Original", column(bean, "DESCRICAO").getData());
        assertEquals("S", column(bean, "CONCLUIDA").getData());

        // ONLY_NON_NULL copies "Limpo" but skips the null codcat, which stays 1.
        bean.synchronizeFieldsWithVO(vo, GenericVO.ONLY_NON_NULL);
        assertEquals("Limpo", column(bean, "DESCRICAO").getData());
        assertEquals(new BigDecimal(1), column(bean, "CODCAT").getData());

        // ALL_FIELDS copies the null codcat too, and true also stores the row, so the database
        // shows CODCAT null.
        bean.synchronizeFieldsWithVO(vo, GenericVO.ALL_FIELDS, true);
        assertNull(query(oracle, "SELECT CODCAT FROM TAREFA"));
        assertEquals("Limpo", query(oracle, "SELECT DESCRICAO FROM TAREFA"));
    }

    static FieldVO fieldOf(Object vo, String name) throws Exception {
        Field field = vo.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Returns the holder object held in the field, so changes made through it reach the VO.
        return (FieldVO) field.get(vo);
    }

    @Test
    public void listenerReplacesEveryValueSetOnTheColumn() {
        DBColumnMetaData meta = new DBColumnMetaData(String.class);
        // Every value set on the column passes through the listener, and its result is what gets
        // stored.
        meta.setListener(new DBColumnListener() {
            public Object processSetValue(Object newValue) {
                return newValue == null ? "vazio" : ((String) newValue).toUpperCase();
            }
        });
        DBColumn column = new DBColumn(null, meta);
        column.setData("abc");
        assertEquals("ABC", column.getData());
        // The two-argument setData also goes through the listener, which turns null into "vazio".
        column.setData(null, false);
        assertEquals("vazio", column.getData());
    }

    @Test
    public void unsetEntityContextRunsBeforeDestroyThenDropsTheColumns() {
        TestBean bean = new TestBean(null);
        // beforeDestroy still sees the columns; unsetEntityContext drops them only afterwards.
        bean.unsetEntityContext();
        assertTrue(TestBean.destroyedWithColumns);
        assertNull(bean.getDataColumns());
    }
}
