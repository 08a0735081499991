/*
 * Process-wide registry of RuntimeMetaData keyed by DAO class name; DAORuntimeBuilder.getRuntime
 * fills it, and callers read it through static lookups, description listing and cache
 * invalidation.
 */
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DAORuntimeRegister {
    private static Map daos = new HashMap();      // DAO Class Name => RuntimeMetaData

    public static RuntimeMetaData getDAORuntime(String bmpClassName) {
        return (RuntimeMetaData)daos.get(bmpClassName);
    }

    /**
     * Builds a fresh map of class name to description on each call, so changes to the returned map
     * do not reach the registry.
     */
    public static Map getDescriptions() {
        Map m = new HashMap();
        Iterator ite = daos.entrySet().iterator();
        RuntimeMetaData rmd;
        while(ite.hasNext()) {
            rmd = (RuntimeMetaData)((Map.Entry)ite.next()).getValue();
            m.put(rmd.getBmpClassName(), rmd.getDescription());
        }
        return m;
    }

    public static void invalidateCache() {
        Iterator ite = daos.entrySet().iterator();
        RuntimeMetaData rmd;
        while(ite.hasNext()) {
            rmd = (RuntimeMetaData)((Map.Entry)ite.next()).getValue();
            rmd.registryCacheInvalidation();
        }
    }

    /**
     * Invalidates a single entry; a class name that was never registered throws
     * IllegalArgumentException.
     */
    public static void invalidateCache(String bmpClassName) {
        RuntimeMetaData rmd = getDAORuntime(bmpClassName);
        if (rmd==null) {
            throw new IllegalArgumentException("Entidade não encontrada: " + bmpClassName);
        }
        rmd.registryCacheInvalidation();
    }

    /**
     * A later registration under the same class name replaces the earlier entry.
     */
    public static void registryDAORuntime(RuntimeMetaData md) {
        daos.put(md.getBmpClassName(),md);
    }
}
