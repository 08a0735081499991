/*
 * Holds one column value of a row together with the metadata that describes it. setData stores a
 * value and marks it dirty; a Blob is first turned into a String, and the result then passes
 * through the metadata's listener. makeClear resets the dirty mark. Most queries delegate to
 * DBColumnMetaData, and compareTo orders columns by primary-key position.
 */
package com.meldaria.dao.dbcolumns;

import java.sql.Blob;
import java.sql.SQLException;

public class DBColumn implements Comparable {
    private DBColumnMetaData metaData;
    /**
     * Current value; defaultValue keeps the value given at construction.
     */
    private Object data;
    private Object defaultValue;
    private boolean dirty;

    // campo auto-increment
    private static final int NO_INCREMENT = 0;
    /**
     * Increment kinds stored in DBColumnMetaData's autoIncrement; isAutoIncrement counts any value
     * above NO_INCREMENT (0) as auto-increment.
     */
    public static final int INCREMENT_BY_FILE = 1;
    public static final int INCREMENT_BY_LAST = 2;
    public static final int INCREMENT_BY_GENERATOR = 3;

    // constantes de tipo de JOIN
    public static final int INNER_JOIN = 0; // INNER
    /**
     * LEFT_JOIN makes getJoinExpression write "*=" on MS_SQL and add "(+)" on Oracle; any other
     * value gives a plain "=" join.
     */
    public static final int LEFT_JOIN = 1; // LEFT OUTER
    
    /**
     * This constructor leaves metaData null, but setData, isDirty and every delegating method
     * dereference it, so those calls need a column built with metadata.
     */
    public DBColumn(Object data) {
        this(data, null);
    }


    public DBColumn(Object data, DBColumnMetaData metaData) {
        this.data = data;
        this.defaultValue = data;
        this.metaData = metaData;
        dirty = false;
    }


    public boolean isAutoIncrement() {
        return metaData.isAutoIncrement();
    }


    public void setData(Object value) {
        setData(value, true);
    }


    public void setData(Object value, boolean dirty) {
        if (value instanceof Blob) {
            Blob blob = (Blob)value;

            try {
                // Reads the blob's whole content from position 1 and decodes it with the platform
                // default charset, so a Blob value is stored as a String.
                data = new String(blob.getBytes(1, (int)blob.length()));
            } catch (SQLException e) {
                // avisa o dono da festa de qualquer algazarra.
                throw new RuntimeException("Caused by SQLException on BLOB operation: " + e.getMessage());
            }
        } else {
            data = value;
        }
        
        // The listener runs after the Blob conversion, so it receives the String, and its return
        // value replaces the stored data.
        if (metaData.getListener() != null)
            data = metaData.getListener().processSetValue(data);

        this.dirty = dirty;
    }


    public Object getData() {
        return data;
    }


    public boolean isDirty() {
        // A change counts only when the column is updatable, which DBColumnMetaData turns on in
        // setTable; a column without a table stays clean whatever dirty flag setData was given.
        return dirty && metaData.isUpdateAble();
    }


    public boolean isForeignKey() {
        return metaData.isForeignKey();
    }


    public String getFullColumnName() {
        return metaData.getFullColumnName();
    }


    public int getIncrementType() {
        return metaData.getIncrementType();
    }


    public String getJoinExpression(int databaseType) {
        return metaData.getJoinExpression(databaseType);
    }


    public void setMappingColumn(String mappingColumn) {
        metaData.setMappingColumn(mappingColumn);
    }


    public String getMappingColumn() {
        return metaData.getMappingColumn();
    }


    public DBColumnMetaData getMetaData() {
        return metaData;
    }


    public boolean isOrderByMember() {
        return metaData.isOrderByMember();
    }


    public int getOrderByPosition() {
        return metaData.getOrderByPosition();
    }


    public int getPKIndex() {
        return metaData.getPKIndex();
    }


    public boolean isPrimaryKey() {
        return metaData.isPrimaryKey();
    }


    public String getReferenceName() {
        return metaData.getReferenceName();
    }


    public void setTable(String table) {
        metaData.setTable(table);
    }


    public String getTable() {
        return metaData.getTable();
    }


    public int compareTo(Object o) {
        DBColumn other = (DBColumn)o;
        // Non-key columns get 99 so they sort after key columns; e.g. PK index 2 against a non-key
        // column gives 2 - 99 = -97, which puts the key first.
        int val1 = isPrimaryKey() ? getPKIndex() : 99;
        int val2 = other.isPrimaryKey() ? other.getPKIndex() : 99;

        return val1 - val2;
    }


    public void makeClear() {
        dirty = false;
    }
}
