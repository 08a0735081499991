/*
 * Builds the RuntimeMetaData for one DAO, which holds its ready-made SQL texts, and registers it
 * in DAORuntimeRegister. The constructor copies the DAO's data, primary-key and foreign-key
 * columns. It also resolves a DatabaseInfo from a static cache keyed by JNDI name. getRuntime then
 * derives the SELECT, key WHERE, DELETE, find-all, find-by-key, auto-increment and ORDER BY texts
 * from those columns. Several builders read back texts already stored on the metadata, so the call
 * order inside getRuntime matters. Key conditions use ? placeholders in primary-key column order,
 * and foreign-key join expressions are appended when there are any.
 */
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Esta classe formula a estrutura de dados necessária para a manutenção dos objetos de informação (BMPs) das
 * entidades modeladas.
 * Possui um cache de objetos DatabaseInfo indexado pelo nome JNDI do DataSource.
 */
public class DAORuntimeBuilder {
    private AbstractDAO bmp = null;
    private DatabaseInfo databaseInfo;
    private String tableName = null;
    /**
     * The order of this array fixes each field's index in buildFieldIndexByName and the column
     * order of the SELECT list.
     */
    private DBColumn[] dataColumns = null;
    private DBColumn[] dataColumnsPK = null;
    /**
     * Each entry supplies a join expression for the current database type; an empty array yields
     * no join conditions at all.
     */
    private DBColumn[] foreignKeys = null;
    /**
     * When true, find-all and find-by-key select every data column with its joins, and getRuntime
     * configures a data-row pool; otherwise they select only the key columns of the table.
     */
    private boolean isFatKey = false;
    private String description;
    /**
     * Shared by all builders, mapping a DataSource JNDI name to its DatabaseInfo; it is accessed
     * inside the synchronized buildDatabaseInfo, and entries are only added there.
     */
    private static Map databaseInfoByJndiName = new HashMap();

    /**
     * Because databaseInfo is resolved here, a JNDI or connection failure throws
     * IllegalArgumentException from the constructor itself.
     */
    public DAORuntimeBuilder(AbstractDAO bmp, String tableName, String description) {
        dataColumns = bmp.getDataColumns();
        dataColumnsPK = bmp.getDataColumnsPK();
        foreignKeys = bmp.getDataColumnsFK();
        isFatKey = bmp.isFatKey();
        this.tableName = tableName;
        this.bmp = bmp;
        this.description = description;
        this.databaseInfo = buildDatabaseInfo();
    }

    /**
     * Método principal de construção dos metadados. Os metadados montados são registrados no DAORuntimeRegister.
     */
    public RuntimeMetaData getRuntime() throws Exception {
        RuntimeMetaData runtimeMd = new RuntimeMetaData(tableName, bmp.getClass().getName(), description);
        runtimeMd.setDatabaseInfo(databaseInfo);
        runtimeMd.setUseFatKey(isFatKey);
        // The SELECT must be stored before the find-all and find-by-key builders run, because they
        // read it back when isUseFatKey is true.
        runtimeMd.setJdbcSelect(buildJdbcSelect());
        // Sets both the key WHERE and the foreign-key WHERE; the DELETE on the next line reads the
        // key WHERE, so this call must come first.
        buildJdbcWhere(runtimeMd);
        runtimeMd.setJdbcDelete(buildJDBCDelete(runtimeMd));
        // The finder filter must be set before buildJdbcFindAll, which appends it after WHERE.
        runtimeMd.setJdbcFinderFilter(bmp.getDefaultFindersFilter());
        runtimeMd.setJdbcFindAll(buildJdbcFindAll(runtimeMd));
        runtimeMd.setJdbcAutoIncrement(buildJdbcAutoIncrement(tableName));
        runtimeMd.setJdbcFindPK(buildJdbcFindPK(runtimeMd));
        runtimeMd.setJdbcOrderBy(buildJdbcOrderBy());
        // Pool rows are sized to the number of data columns.
        if (runtimeMd.isUseFatKey()) {
            runtimeMd.configureDataRowPool(bmp.getDefaultDataRowPoolSize(), dataColumns.length);
        }
        runtimeMd.setMaxResultSize(bmp.getMaxResultSize());
        runtimeMd.setQueryTimeout(bmp.getQueryTimeout());
        runtimeMd.setFieldIndexByName(buildFieldIndexByName());
        // Registration comes after every setter, so the register receives a fully populated entry;
        // building the same DAO class again replaces the earlier entry.
        DAORuntimeRegister.registryDAORuntime(runtimeMd);
        return runtimeMd;
    }

    /**
     * Joins each foreign key's expression with AND: two keys give "e1 AND e2", and none gives an
     * empty string, which callers test before adding AND.
     */
    private String getForeignKeyExpression() {
        StringBuffer buf = new StringBuffer("");
        int i=0;
        int size = foreignKeys.length;
        while(i<size) {
            buf.append(foreignKeys[i].getJoinExpression(databaseInfo.getDatabaseType()));
            if (++i<size) {
                buf.append(" AND ");
            }
        }
        return buf.toString();
    }

    /**
     * Obtém o DatabaseInfo do DataSource configurado no JNDI (java:comp/env/DataSourceName),
     * reaproveitando o cache quando já existir.
     */
    private static synchronized DatabaseInfo buildDatabaseInfo() {
        try {
            InitialContext jndiCtx = new InitialContext();
            Context envCtx = (Context)jndiCtx.lookup("java:comp/env");
            // The name read from java:comp/env/DataSourceName is then looked up in the root
            // initial context, not in the env context; the synchronized static method keeps the
            // check-then-put on the shared cache to one thread at a time.
            String dataSourceName = (String)envCtx.lookup("DataSourceName");
            DatabaseInfo dbInfo = (DatabaseInfo)databaseInfoByJndiName.get(dataSourceName);
            if (dbInfo==null) {
                DataSource ds = (DataSource)jndiCtx.lookup(dataSourceName);
                dbInfo = new DatabaseInfo(ds);
                databaseInfoByJndiName.put(dataSourceName, dbInfo);
            }
            return dbInfo;
        } catch (Exception e) {
            IllegalArgumentException error = new IllegalArgumentException("Erro ao acessar banco de dados.");
            error.initCause(e);
            throw error;
        }
    }


    /**
     * Este método restringe o número de repete da leitura do ResultSet para montagem do Value Object
     * do DAO, forçando o cacheamento dos índices de cada campo do VO.
     */
    private Map buildFieldIndexByName() {
        // Maps each column's mapping name to its position in dataColumns, so columns [ID, NAME]
        // give {ID=0, NAME=1}; a repeated name keeps the later index.
        Map result = new HashMap();
        for (int i=0; i<dataColumns.length;i++) {
            result.put(dataColumns[i].getMappingColumn(), new Integer(i));
        }
        return result;
    }

    private String buildFindPKStringFatKey(RuntimeMetaData meta) {
        String foreignKeyExpression = getForeignKeyExpression();
        StringBuffer buf = new StringBuffer(200);
        buf.append(meta.getJdbcSelect());
        buf.append(" WHERE ");
        int i=0;
        int size = dataColumnsPK.length;
        while(i<size) {
            buf.append(dataColumnsPK[i].getFullColumnName());
            buf.append(" = ?");
            if (++i<size) {
                buf.append(" AND ");
            }
        }
        if (foreignKeyExpression.length()>0) {
            buf.append(" AND ");
            buf.append(foreignKeyExpression);
        }
        return buf.toString();
    }

    /**
     * Este procedimento constrói o comando de deleção dos registros da tabela.
     */
    private String buildJDBCDelete(RuntimeMetaData meta) {
        // Produces DELETE FROM plus the table name plus the stored key WHERE, which already starts
        // with a space and WHERE; foreign-key conditions are not added.
        StringBuffer buf = new StringBuffer(50);
        buf.append("DELETE FROM ");
        buf.append(meta.getTableName());
        buf.append(meta.getJdbcWherePK());
        return buf.toString();     // deletes one record
    }

    private String buildJdbcAutoIncrement(String tableName) {
        DBColumn autoIncrement = bmp.getAutoIncrement();
        // Returns null when there is no auto-increment column, or when its increment type is
        // neither of the two handled below.
        if (autoIncrement==null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(200);
        if (autoIncrement.getIncrementType()==DBColumn.INCREMENT_BY_FILE) {
            // INCREMENT_BY_FILE reads the last used code from a counter table row chosen by this
            // table's name and a fixed CODEMP of 1.
            buf.append("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = '");
            buf.append(tableName);
            buf.append("' AND CODEMP = 1");
            return buf.toString();
        } else if (autoIncrement.getIncrementType()==DBColumn.INCREMENT_BY_LAST) {
            buf.append("SELECT MAX(");
            buf.append(autoIncrement.getFullColumnName());
            buf.append(") FROM ");
            buf.append(tableName);
            DBColumn column = null;
            // A composite key scopes the maximum by the other key columns: key (A, SEQ) with SEQ
            // auto-incremented gives SELECT MAX(SEQ) FROM T WHERE A = ?. Columns are matched by
            // reference, so the auto-increment column must be the same DBColumn object that the
            // key array holds.
            if (dataColumnsPK.length>1) {
                buf.append(" WHERE ");
                int size = dataColumnsPK.length;
                for (int i=0; i<size; i++) {
                    column = dataColumnsPK[i];
                    if (column!=autoIncrement) {
                        buf.append(column.getFullColumnName());
                        buf.append(" = ? AND ");
                    }
                }
                // Drops the trailing " AND " that the loop appends after every matched column.
                buf.setLength(buf.length()-" AND ".length());
            }
            return buf.toString();
        }
        return null;
    }

    private String buildJdbcFindAll(RuntimeMetaData runtime) {
        StringBuffer buf = new StringBuffer(200);
        boolean temWhere = false;
        // When isUseFatKey is false, only the table's key columns are selected; when it is true,
        // the full joined SELECT is reused.
        if (!runtime.isUseFatKey()) {
            buf.append("SELECT ");
            int i=0;
            int size = dataColumnsPK.length;
            while(i<size) {
                buf.append(dataColumnsPK[i].getFullColumnName());
                if (++i<size) {
                    buf.append(',');
                }
            }
            buf.append(" FROM ");
            buf.append(runtime.getTableName());
        } else {
            buf.append(runtime.getJdbcSelect());
        }
        // temWhere records whether WHERE has already been written, so the join expression is added
        // with AND rather than a second WHERE. A filter F with join J gives "... WHERE F AND J",
        // and a join alone gives "... WHERE J".
        if (runtime.getJdbcFinderFilter()!=null) {
            buf.append(" WHERE ");
            buf.append(runtime.getJdbcFinderFilter());
            temWhere = true;
        }
        if (runtime.isUseFatKey()) {
            String foreignKeyExpression = getForeignKeyExpression();
            if (foreignKeyExpression.length()>0) {
                if (!temWhere) {
                    buf.append(" WHERE ");
                } else {
                    buf.append(" AND ");
                }
                buf.append(foreignKeyExpression);
            }
        }
        return buf.toString();    // selects many records
    }

    private String buildJdbcFindPK(RuntimeMetaData meta) {
        StringBuffer buf = new StringBuffer(200);
        if (!meta.isUseFatKey()) {
            buf.append("SELECT ");
            int i=0;
            int size = dataColumnsPK.length;
            while(i<size) {
                buf.append(dataColumnsPK[i].getFullColumnName());
                if (++i<size) {
                    buf.append(',');
                }
            }
            buf.append(" FROM ");
            buf.append(tableName);
        } else {
            buf.append(meta.getJdbcSelect());
        }
        // Writes one "= ?" per key column in key order, so parameters must be bound in that order;
        // join conditions follow only when isUseFatKey is true.
        buf.append(" WHERE ");
        int i=0;
        int size = dataColumnsPK.length;
        while(i<size) {
            buf.append(dataColumnsPK[i].getFullColumnName());
            buf.append(" = ?");
            if (++i<size) {
                buf.append(" AND ");
            }
        }
        if (meta.isUseFatKey()) {
            String foreignKeyExpression = getForeignKeyExpression();
            if (foreignKeyExpression.length()>0) {
                buf.append(" AND ");
                buf.append(foreignKeyExpression);
            }
        }
        return buf.toString();    // selects one record
    }

    private String buildJdbcOrderBy() {
        ArrayList orderByList = new ArrayList();
        String retval = "";
        for(int i=0; i<dataColumns.length; i++) {
            if (dataColumns[i].isOrderByMember()) {
                orderByList.add(dataColumns[i]);
            }
        }
        // Só trata as ordenações programáticas se houverem elas
        if (orderByList.size()>0) {
            // Sorts by ascending order-by position; Collections.sort is stable, so columns with
            // equal positions keep their dataColumns order.
            Collections.sort(orderByList,new Comparator(){
                public int compare(Object o1, Object o2) {
                    return ((DBColumn)o1).getOrderByPosition()-((DBColumn)o2).getOrderByPosition();
                }
            });
            // The result starts with a space so it can be appended directly; columns A at position
            // 2 and B at position 1 give " ORDER BY B,A". With no flagged column the result stays
            // an empty string.
            StringBuffer buf = new StringBuffer(" ORDER BY ");
            Iterator ite = orderByList.iterator();
            while(ite.hasNext()) {
                buf.append(((DBColumn)ite.next()).getFullColumnName());
                if (ite.hasNext()) {
                    buf.append(',');
                }
            }
            retval = buf.toString();
        }
        return retval;
    }

    private String buildJdbcSelect() {
        StringBuffer bufCols = new StringBuffer(200);
        HashMap fromMap = new HashMap();
        DBColumn column = null;
        bufCols.append("SELECT ");
        int i=0;
        Map.Entry entry;
        int size = dataColumns.length;
        while(i<size) {
            column = dataColumns[i];
            // Keyed by alias, so columns that share an alias add a single FROM entry; HashMap
            // iteration leaves the order of tables in FROM unspecified.
            fromMap.put(column.getMetaData().getAlias(), column.getTable());
            bufCols.append(column.getFullColumnName());
            if (++i<size) {
                bufCols.append(',');
            }
        }
        bufCols.append(" FROM ");
        Iterator ite = fromMap.entrySet().iterator();
        String table;
        String alias;
        // Needs at least one data column, because the loop reads an entry before testing hasNext.
        // A table whose name equals its alias, ignoring case, is written without the alias, so
        // aliases O for ORDERS and ITEMS for ITEMS give "ORDERS O,ITEMS" in either order.
        while(true) {
            entry = (Map.Entry)ite.next();
            table = (String)entry.getValue();
            alias = (String)entry.getKey();
            bufCols.append(table);
            if (!table.equalsIgnoreCase(alias)) {
                bufCols.append(' ');
                bufCols.append(alias);
            }
            if (!ite.hasNext()) {
                break;
            }
            bufCols.append(',');
        }
        return bufCols.toString();
    }

    private void buildJdbcWhere(RuntimeMetaData meta) {
        StringBuffer buf = new StringBuffer(200);
        buf.append(" WHERE ");
        int i=0;
        int size = dataColumnsPK.length;
        while(i<size) {
            buf.append(dataColumnsPK[i].getFullColumnName());
            buf.append(" = ?");
            if (++i<size) {
                buf.append(" AND ");
            }
        }
        // Stored with a leading space, for example " WHERE A = ? AND B = ?" for key columns A and
        // B.
        meta.setJdbcWherePK(buf.toString());
        if (foreignKeys.length>0) {
            // The buffer is reused once the key text has been copied out. The foreign-key part is
            // stored as " AND " plus the join expression, or as empty, so it can follow the key
            // WHERE directly.
            buf.delete(0,buf.length());
            buf.append(" AND ");
            buf.append(getForeignKeyExpression());
            meta.setJdbcWhereFK(buf.toString());
        } else {
            meta.setJdbcWhereFK("");
        }
    }
}
