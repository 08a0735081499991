/*
 * Reads one column from a ResultSet by picking the ResultSet getter that matches the column's
 * declared Java type, using a static table built once at class load. Only String, BigDecimal and
 * Timestamp have getters. String results are right-trimmed when the database type is SQL Server.
 */
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class ResultSetColumnGetter implements Serializable {
    private int databaseType;
    /**
     * Maps each Java class to its ResultSet getX(int) method; a lookup failure in the static block
     * fails initialization of the class.
     */
    private static Map resultSetGetterMethods;

    static {
        try {
            resultSetGetterMethods = new HashMap();
            Class resultSetClass = ResultSet.class;
            resultSetGetterMethods.put(String.class, resultSetClass.getMethod("getString",new Class[]{int.class}));
            resultSetGetterMethods.put(BigDecimal.class, resultSetClass.getMethod("getBigDecimal",new Class[]{int.class}));
            resultSetGetterMethods.put(Timestamp.class, resultSetClass.getMethod("getTimestamp",new Class[]{int.class}));
        } catch(Exception e) {
            IllegalStateException error = new IllegalStateException("Erro interno:");
            error.initCause(e);
            throw error;
        } 
    }
    
    /**
     * The database type given here only decides whether String values are right-trimmed.
     */
    public ResultSetColumnGetter(int databaseType) {
        this.databaseType = databaseType;
    }
    
    public Object getColumnValue(ResultSet rset, DBColumn dbColumn, int index) throws Exception {
        try {
            // The column's metadata type must be one of the three mapped classes; any other type
            // throws here, and the catch below rewraps it.
            Method getter = (Method)resultSetGetterMethods.get(dbColumn.getMetaData().getColumnType());
            if (getter==null) {
                throw new IllegalStateException("Erro interno: " + "Propriedade sem Getter: " + dbColumn.getFullColumnName());
            }
            // index is the JDBC column position, which starts at 1; an SQL NULL comes back as null
            // and skips the trim.
            Object result = getter.invoke(rset,new Integer[]{new Integer(index)});
            // SQL Server (tipo 1): remove espaços à direita dos textos
            if ((databaseType==RuntimeMetaData.MS_SQL) &&
                    (result instanceof String)) {
                result = StringUtils.rtrim((String)result);
            }
            return result;
        } catch(Exception e) {
            // Every failure, including a missing getter, becomes a DAOException that names the
            // column and keeps the original exception as cause; errors thrown by the getter arrive
            // wrapped in InvocationTargetException.
            DAOException error = new DAOException("Erro ao buscar valor da coluna '" + dbColumn.getFullColumnName() + "'.");
            error.initCause(e);
            throw error;
        } 
    }
}
