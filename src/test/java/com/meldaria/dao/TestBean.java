/*
 * A Tarefa bean whose settings come from static fields, so a test sets them before constructing
 * beans and every instance shares them. The runtime is also held in a static field, so later beans
 * reuse it until reset nulls it.
 */
package com.meldaria.dao;

import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import exemplo.TarefaBeanAbstract;
import exemplo.TarefaPK;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import standin.EntityContextStandIn;

/**
 * O bean Tarefa com o que os testes variam: fat key, limite, filtro dos finders e tipo de
 * incremento da chave. reset() faz o proximo bean montar um novo runtime.
 */
public class TestBean extends TarefaBeanAbstract {
    static RuntimeMetaData runtime;
    static boolean fatKey;
    static int maxResultSize;
    static String findersFilter;
    static int incrementType;
    static boolean destroyedWithColumns;

    EntityContextStandIn context;

    /**
     * Each bean gets its own context holding pk; the finder tests pass null.
     */
    TestBean(TarefaPK pk) {
        context = new EntityContextStandIn(pk);
        setEntityContext(context);
    }

    static void reset() {
        runtime = null;
        fatKey = false;
        maxResultSize = 0;
        findersFilter = null;
        incrementType = DBColumn.INCREMENT_BY_FILE;
    }

    static TestBean load(TarefaPK pk) throws Exception {
        TestBean bean = new TestBean(pk);
        // Activates before loading, as an EJB container does.
        bean.ejbActivate();
        bean.ejbLoad();
        return bean;
    }

    protected void init() {
        super.init();
        // A generator class name is passed only with INCREMENT_BY_GENERATOR; other increment types
        // get null.
        mapCODTAREFA.getMetaData().setPKRole(0, incrementType,
                incrementType == DBColumn.INCREMENT_BY_GENERATOR ? Generator.class.getName() : null);
        mapDESCRICAO.getMetaData().setOrderByPosition(2);
    }

    protected void setRuntimeMetaData(RuntimeMetaData metadata) {
        runtime = metadata;
    }

    protected RuntimeMetaData getRuntimeMetaData() {
        return runtime;
    }

    protected void beforeDestroy() {
        // Records whether the data columns were still set when destruction began.
        destroyedWithColumns = getDataColumns() != null;
    }

    protected String getDescription() {
        return "Tarefas de teste";
    }

    protected GenericPK buildPrimaryKey(Object[] columns) {
        return new TarefaPK((BigDecimal) columns[0]);
    }

    /**
     * Neither hook does anything here, so no clean or dirty state is kept.
     */
    protected void makeClean() {
    }

    protected void makeDirty() {
    }

    protected boolean useFatKey() {
        return fatKey;
    }

    protected int getMaxResultSize() {
        return maxResultSize;
    }

    protected String getFindersFilter() {
        return findersFilter;
    }

    /**
     * Gerador do tipo 3: 100 mais o numero de linhas da tabela, lido na conexao recebida.
     */
    public static class Generator implements KeyGenerator {
        /**
         * The count is read on the connection passed in; with two rows already in the table, the
         * key is 102.
         */
        public Object generate(Connection c, DBColumn[] columns, RuntimeMetaData rmd) throws Exception {
            ResultSet rset = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + rmd.getTableName());
            rset.next();
            return new BigDecimal(100 + rset.getInt(1));
        }
    }
}
