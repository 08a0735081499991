/*
 * Serializable strategy that creates a key value from a connection, the key columns and runtime
 * metadata.
 */
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.io.Serializable;
import java.sql.Connection;

public interface KeyGenerator extends Serializable {
    public Object generate(Connection c, DBColumn[] pkDataColumns, RuntimeMetaData rmd) throws Exception;
}
