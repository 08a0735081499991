/*
 * Holds a DataSource together with its database type, which is found once at construction by
 * opening one connection and reading the product name from its metadata.
 */
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

public class DatabaseInfo implements Serializable {
    private DataSource ds;
    private int databaseType;

    public DatabaseInfo(DataSource ds) {
        databaseType = discoverDatabaseType(ds);
        this.ds = ds;
    }

    public int getDatabaseType() {
        return databaseType;
    }

    public DataSource getDs() {
        return ds;
    }

    // 0 = Oracle, 1 = SQL Server
    private int discoverDatabaseType(DataSource ds) {
        Connection c = null;
        try {
            c = ds.getConnection();
            DatabaseMetaData md = c.getMetaData();
            // The upper-cased product name is matched by substring, so any name containing ORACLE
            // or SQL SERVER is accepted; any other name throws, and the catch below rewraps it.
            String dbVendor = md.getDatabaseProductName().toUpperCase();
            int type = 0;
            if (dbVendor.indexOf("ORACLE")>-1) {
                type = RuntimeMetaData.ORACLE;
            } else if (dbVendor.indexOf("SQL SERVER")>-1) {
                type = RuntimeMetaData.MS_SQL;
            } else {
                throw new IllegalArgumentException("Banco de dados não suportado: " + md.getDatabaseProductName());
            }
            System.out.println("Banco de dados em uso: " + dbVendor);
            return type;
        } catch (Exception e) {
            // Every failure, including an unsupported product, surfaces as an
            // IllegalStateException carrying the original as cause. The connection is closed in
            // finally either way, and errors from close are ignored.
            IllegalStateException error = new IllegalStateException("Erro ao definir tipo de banco de dados.");
            error.initCause(e);
            throw error;
        } finally {
            if (c!=null) {
                try { c.close(); } catch(Exception ignored){}
            }
        }
    }

}
