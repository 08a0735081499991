/*
 * Fixed-size array of column values plus the row's primary key. getDataColumns exposes the backing
 * array itself for filling, and release nulls the key and every slot while keeping the length.
 */
package com.meldaria.dao;

import com.meldaria.dao.client.pk.GenericPK;

public class DataRow {
    private Object[] dataColumns;
    private GenericPK pk;

    public DataRow(int rowSize) {
        dataColumns = new Object[rowSize];
    }

    public void setPK(GenericPK pk) {
        this.pk = pk;
    }

    public Object getData(int col) {
        return dataColumns[col];
    }

    public Object[] getDataColumns() {
        return dataColumns;
    }

    public GenericPK getPK() {
        return pk;
    }

    public void release() {
        pk = null;
        for (int i=0; i<dataColumns.length; i++) {
            dataColumns[i] = null;
        }
    }
}
