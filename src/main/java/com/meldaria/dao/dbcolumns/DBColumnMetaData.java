/*
 * Describes one mapped column: its table and alias, database column name, type, its primary-key,
 * foreign-key and ORDER BY roles, its increment kind and its value listener. The role setters run
 * while the mapping is set up. DBColumn then reads these fields to build column names and join
 * conditions, to get a key generator and to decide whether changes count. Names given to
 * setMappingColumn and setForeignColumn are stored in upper case.
 */
package com.meldaria.dao.dbcolumns;

import com.meldaria.dao.KeyGenerator;

public class DBColumnMetaData {
    private Class columnType;
    private KeyGenerator keyGenerator;
    private Object defaultValue;
    private String alias;
    private String foreignColumn; // nome com o relacionamento
    private String foreignTable; // nome com o relacionamento
    private String generatorClassName;
    private String mappingColumn; // nome na tabela do banco
    private String referenceName;
    private String table;
    private boolean foreignKey;
    private boolean orderByMember;
    private boolean primaryKey;
    private boolean updateAble;
    /**
     * One of the DBColumn increment constants, 0 meaning none; set only through setPKRole.
     */
    private int autoIncrement;
    private int joinType;
    private int orderByPosition;
    private int pkIndex;
    private DBColumnListener listener;

    public DBColumnMetaData() {
        this(null, null, null);
    }


    public DBColumnMetaData(String table) {
        this(table, null, null);
    }


    public DBColumnMetaData(String table, String alias) {
        this(table, null, alias);
    }


    public DBColumnMetaData(Class columnType) {
        this(null, columnType, null);
    }


    public DBColumnMetaData(String table, Class columnType) {
        this(table, columnType, null);
    }


    /**
     * alias falls back to table, and a null columnType becomes Object.class, so getColumnType
     * never returns null. updateAble stays false here; only setTable turns it on.
     */
    public DBColumnMetaData(String table, Class columnType, String alias) {
        this.table = table;
        this.columnType = columnType;
        this.alias = alias != null ? alias : table;

        if (this.columnType == null) {
            this.columnType = Object.class;
        }
    }


    public String getAlias() {
        return alias;
    }


    public boolean isAutoIncrement() {
        return autoIncrement > 0;
    }


    public Class getColumnType() {
        return columnType;
    }


    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }


    public Object getDefaultValue() {
        return defaultValue;
    }


    public void setForeignColumn(String foreignColumn) {
        // The argument must not be null since it is upper-cased. If this is never called,
        // getJoinExpression uses this column's own mapping name on the foreign side.
        this.foreignColumn = foreignColumn.toUpperCase();
    }


    public boolean isForeignKey() {
        return foreignKey;
    }


    /**
     * Executado para estabelecer o relacionamento de foreign key.
     */
    public void setForeignKeyRole(String table, int joinType) {
        this.foreignTable = table;
        this.joinType = joinType;
        this.foreignKey = true;
    }


    public String getFullColumnName() {
        return alias + "." + mappingColumn;
    }


    public KeyGenerator getGenerator() throws Exception {
        // The generator is created once by reflection from the class name given to setPKRole and
        // reused after that; newInstance needs an accessible no-argument constructor.
        if (keyGenerator == null) {
            keyGenerator = (KeyGenerator)Class.forName(generatorClassName).newInstance();
        }

        return keyGenerator;
    }


    public int getIncrementType() {
        return autoIncrement;
    }


    public String getJoinExpression(int databaseType) {
        // E.g. alias "C", mapping column "ID", foreign table "CLI", no foreign column and
        // LEFT_JOIN give "C.ID *= CLI.ID" on MS_SQL and "C.ID = CLI.ID (+)" on Oracle; INNER_JOIN
        // gives "C.ID = CLI.ID" on both. The foreign side uses the foreign table name as given,
        // not an alias.
        StringBuffer buf = new StringBuffer(getFullColumnName());

        // este if verifica se é left join e se o db é MSSQL
        if ((joinType == DBColumn.LEFT_JOIN) && (databaseType == RuntimeMetaData.MS_SQL)) {
            buf.append(" *= "); // inner join: " = "
        } else {
            buf.append(" = ");
        }

        buf.append(foreignTable);
        buf.append('.');
        buf.append(foreignColumn != null ? foreignColumn : getMappingColumn());

        if ((joinType == DBColumn.LEFT_JOIN) && (databaseType == RuntimeMetaData.ORACLE)) {
            buf.append(" (+)");
        }

        return buf.toString();
    }


    /**
     * Tipo de juncao que a foreign key possui.
     */
    public int getJoinType() {
        return joinType;
    }


    public void setMappingColumn(String mappingColumn) {
        // Only the first name sets mappingColumn, while referenceName follows every call:
        // setMappingColumn("id") then setMappingColumn("cod") leaves mapping "ID" and reference
        // "COD".
        if (this.mappingColumn == null) {
            this.mappingColumn = mappingColumn.toUpperCase();
        }

        referenceName = mappingColumn.toUpperCase();
    }


    public String getMappingColumn() {
        return mappingColumn;
    }


    public boolean isOrderByMember() {
        return orderByMember;
    }


    /**
     * Informa que a coluna é campo na cláusula OrderBy.
     */
    public void setOrderByPosition(int pos) {
        orderByMember = true;
        orderByPosition = pos;
    }


    public int getOrderByPosition() {
        return orderByPosition;
    }


    public int getPKIndex() {
        return pkIndex;
    }


    /**
     * Informa que a esta clunas pertence-se a PK.
     */
    public void setPKRole(int index) {
        setPKRole(index, 0, null);
    }


    /**
     * Informa que a esta clunas pertence-se a PK.
     */
    public void setPKRole(int index, int incrementType) {
        // Passing INCREMENT_BY_GENERATOR here always throws IllegalArgumentException, because this
        // overload gives no generator class name.
        setPKRole(index, incrementType, null);
    }


    /**
     * Informa que a esta clunas pertence-se a PK.
     */
    public void setPKRole(int index, int incrementType, String generatorClassName) {
        if ((incrementType == DBColumn.INCREMENT_BY_GENERATOR) && (generatorClassName == null)) {
            throw new IllegalArgumentException("Classe do gerador de chaves automáticas deve ser informada");
        }

        primaryKey = true;
        // The index is what DBColumn.compareTo uses to order key columns.
        pkIndex = index;
        this.generatorClassName = generatorClassName;
        autoIncrement = incrementType;
    }


    public boolean isPrimaryKey() {
        return primaryKey;
    }


    public String getReferenceName() {
        return referenceName;
    }


    public void setTable(String table) {
        this.table = table;
        // An alias already set is kept; only a missing one takes the table name. Setting the table
        // also makes the column updatable, which DBColumn.isDirty needs.
        this.alias = alias == null ? table : alias;
        updateAble = true;
    }


    public String getTable() {
        return table;
    }


    public boolean isUpdateAble() {
        return updateAble;
    }


	public DBColumnListener getListener() {
		return listener;
	}


	public void setListener(DBColumnListener listener) {
		this.listener = listener;
	}
}
