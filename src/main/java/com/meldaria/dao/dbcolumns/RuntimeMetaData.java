/*
 * Gathers per-entity runtime settings: SQL texts, database connection info, query limits, a row
 * factory, reflection caches of key and value-object fields, and a per-thread handoff of
 * prefetched rows. Setters fill it during configuration. configureDataRowPool and setDatabaseInfo
 * must run before rows are requested or before the data source and column getter are read. The
 * reflection caches are plain maps guarded by synchronized methods, while the row handoff lives in
 * a ThreadLocal, so each thread sees only the rows it stored.
 */
package com.meldaria.dao.dbcolumns;

import com.meldaria.dao.DataRow;
import com.meldaria.dao.DatabaseInfo;
import com.meldaria.dao.KeyGenerator;
import com.meldaria.dao.ReflectedFieldInfo;
import com.meldaria.dao.ResultSetColumnGetter;
import com.meldaria.dao.ValueObjectBuilder;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.FieldVO;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class RuntimeMetaData {

	/**
	 * Null until configureDataRowPool runs; getDataRowInstance and releaseDataRowInstance depend
	 * on it.
	 */
	private DataRowPool dataRowPool;
	private DatabaseInfo databaseInfo;
	private KeyGenerator keyGenerator;
    /**
     * Maps a class name to that class's field map; read and written only inside synchronized
     * methods, since HashMap is not thread-safe.
     */
    private Map cachedPKFields;
    private Map cachedRowDatas;
    private Map cachedVOFields;
    private Map fieldIndexByName;
	private ReflectedFieldInfo listOfFields;
	private ResultSetColumnGetter columnGetter;
	private String bmpClassName;
	private String description;
	private String jdbcAutoIncrement;
	private String jdbcDelete;
	private String jdbcFindAll;
	private String jdbcFindPK;
	private String jdbcFinderFilter;
	private String jdbcOrderBy;
	private String jdbcSelect;
	private String jdbcWhereFK;
	private String jdbcWherePK;
	private String tableName;
	/**
	 * Holds, per thread, a HashMap from key to DataRow that putRowDataAtCache(HashMap) stores and
	 * getRowDataFromCache drains.
	 */
	private ThreadLocal fatkeyTransferThreadLocal;
	
	private ValueObjectBuilder voBuilder;
	    
	private boolean useFatKey;

	// limite de rows que são retornadas em um select
	private int maxResultSize;

    // timeout de consultas
	private int queryTimeout;
	
	/**
	 * Milliseconds since the epoch at the last registryCacheInvalidation call, 0 if it was never
	 * called.
	 */
	private long lastCacheInvalidation;
	
	/**
	 * Database kinds compared with the databaseType argument of
	 * DBColumnMetaData.getJoinExpression.
	 */
	public static final int ORACLE = 0;
	public static final int MS_SQL = 1;
	
	public RuntimeMetaData(String tableName, String bmpClassName, String description) {
		this.bmpClassName 			= bmpClassName;
		this.tableName 				= tableName;
		this.description			= description;
		cachedRowDatas 				= Collections.synchronizedMap(new HashMap());
		cachedVOFields				= new HashMap();
		cachedPKFields				= new HashMap();
		voBuilder					= new ValueObjectBuilder(this);
		fatkeyTransferThreadLocal	= new ThreadLocal();
	}
	
	public String getBmpClassName() {
		return bmpClassName;
	}

	public ResultSetColumnGetter getColumnGetter() {
		return columnGetter;
	}

	public DataRow getDataRowInstance() {
		return dataRowPool.getInstance();
	}

	public DataSource getDataSource() {
		return databaseInfo.getDs();
	}

	public void setDatabaseInfo(DatabaseInfo databaseInfo) {
		this.databaseInfo = databaseInfo;
		// The column getter is rebuilt for the new database's type each time database info is set.
		this.columnGetter = new ResultSetColumnGetter(databaseInfo.getDatabaseType());
	}
	
	public DatabaseInfo getDatabaseInfo() {
		return databaseInfo;
	}

	public String getDeleteSQL() {
		return jdbcDelete;
	}

	public String getDescription() {
		return description;
	}

	public void setFieldIndexByName(Map fieldIndexByName) {
		this.fieldIndexByName = fieldIndexByName;
	}

	public Map getFieldIndexByName() {
		return fieldIndexByName;
	}

	public void setJdbcAutoIncrement(String jdbcAutoIncrement) {
		this.jdbcAutoIncrement = jdbcAutoIncrement;
	}
	
	public String getJdbcAutoIncrement() {
		return jdbcAutoIncrement;
	}

	public void setJdbcDelete(String jdbcDelete) {
		this.jdbcDelete = jdbcDelete;
	}

	public void setJdbcFindAll(String jdbcFindAll) {
		this.jdbcFindAll = jdbcFindAll;
	}
	
	public String getJdbcFindAll() {
		return jdbcFindAll;
	}

	public void setJdbcFindPK(String jdbcFindPK) {
		this.jdbcFindPK = jdbcFindPK;
	}
	
	public String getJdbcFindPK() {
		return jdbcFindPK;
	}

	public void setJdbcFinderFilter(String jdbcFinderFilter) {
		this.jdbcFinderFilter = jdbcFinderFilter;
	}
	
	public String getJdbcFinderFilter() {
		return jdbcFinderFilter;
	}

	public void setJdbcOrderBy(String jdbcOrderBy) {
		this.jdbcOrderBy = jdbcOrderBy;
	}
	
	public String getJdbcOrderBy() {
		return jdbcOrderBy;
	}

	public void setJdbcSelect(String jdbcSelect) {
		this.jdbcSelect = jdbcSelect;
	}
	
	public String getJdbcSelect() {
		return jdbcSelect;
	}

	public void setJdbcWhereFK(String jdbcWhereFK) {
		this.jdbcWhereFK = jdbcWhereFK;
	}
	
	public String getJdbcWhereFK() {
		return jdbcWhereFK;
	}

	public void setJdbcWherePK(String jdbcWherePK) {
		this.jdbcWherePK = jdbcWherePK;
	}
	
	public String getJdbcWherePK() {
		return jdbcWherePK;
	}
	
	public long getLastCacheInvalidation() {
		return lastCacheInvalidation;
	}
	
	public void setListOfFields(ReflectedFieldInfo list) {
		this.listOfFields = list;
	}

	public ReflectedFieldInfo getListOfFields() {
		return listOfFields;
	}
	
	public void setMaxResultSize(int maxResultSize) {
		this.maxResultSize = maxResultSize;
	}

	public int getMaxResultSize() {
		return maxResultSize;
	}

	// tenta resolver os problemas de acessibilidade.
    public synchronized Map getPKReflectedFields(Class pkClass) {
    	// The cache is keyed by class name, and the cached map itself is returned, so all callers
    	// share one instance.
    	HashMap map = (HashMap)cachedPKFields.get(pkClass.getName());
    	
    	if (map == null) {
    		map = new HashMap();
        	
        	// Only fields declared by pkClass itself are taken, not inherited ones; each is made
        	// accessible and keyed by its upper-case name, e.g. codCliente as CODCLIENTE.
        	Field pkFields[] = pkClass.getDeclaredFields();
	        
	        for (int i = 0; i < pkFields.length; i++) {
	        	pkFields[i].setAccessible(true);
	        	map.put(pkFields[i].getName().toUpperCase(), pkFields[i]);
	        }
	        
	        cachedPKFields.put(pkClass.getName(), map);
    	}
        	        
        return map;
    }
	
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}
	
	public int getQueryTimeout() {
		return queryTimeout;
	}
	
    public synchronized Map getReflectedFields(Class voClass) {
    	HashMap map = (HashMap)cachedVOFields.get(voClass.getName());
    	
    	if (map == null) {
    		map = new HashMap();
        	
    		// percorre a hierarquia da classe reunindo os campos do tipo FieldVO
        	for (Class clazz = voClass; clazz != Object.class; clazz = clazz.getSuperclass()) {
	        	// Walks from voClass up to, but not including, Object; a superclass field with the
	        	// same upper-case name replaces the subclass one, since it is put later.
	        	Field voFields[] = clazz.getDeclaredFields();
		    
		        for (int i = 0; i < voFields.length; i++) {
		        	Field field = voFields[i];
		        	field.setAccessible(true);
		        	
		        	// Keeps only fields whose type directly extends FieldVO; a field typed as
		        	// FieldVO itself, or as a deeper subclass, is skipped.
		        	if (field.getType().getSuperclass() == FieldVO.class) {
		        		map.put(field.getName().toUpperCase(), field);
		        	}
		        }
        	}
		    
	        cachedVOFields.put(voClass.getName(), map);
    	}
        	        
        return map;
    }
	
	public DataRow getRowDataFromCache(GenericPK pk) {
		HashMap rowMap = (HashMap)fatkeyTransferThreadLocal.get();
		DataRow dataRow = null;
		
		if (rowMap != null) {
			// remove hands each stored row out at most once; the lookup uses the key's equals and
			// hashCode.
			dataRow = (DataRow)rowMap.remove(pk);
			
			// Clearing the ThreadLocal once the map is empty drops the reference, so later calls
			// on this thread return null at once.
			if (rowMap.size() == 0) {
				fatkeyTransferThreadLocal.set(null);
			}
		}
		
		return dataRow;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setUseFatKey(boolean useFatKey) {
		this.useFatKey = useFatKey;
	}

	public boolean isUseFatKey() {
		return useFatKey;
	}
	
	public ValueObjectBuilder getVOBuilder() {
		return voBuilder;
	}

	public void configureDataRowPool(int sizeOfCache, int rowSize) {
		// Uses tableName as it is at the time of the call for the pool's entity name.
		this.dataRowPool = new DataRowPool(sizeOfCache, rowSize, tableName);
	}

	public void putRowDataAtCache(HashMap rowMap) {
		// Replaces any map this thread already holds; the map is kept by reference, so
		// getRowDataFromCache removes entries from the caller's own map.
		fatkeyTransferThreadLocal.set(rowMap);
	}
	
	public void putRowDataAtCache(DataRow row) {
		// Always throws; rows are handed over only in bulk through the HashMap overload.
		throw new IllegalStateException("putRowDataAtCache foi depreciado.");
	}

	public void registryCacheInvalidation() {
		// Records wall-clock time, which callers read back through getLastCacheInvalidation.
		lastCacheInvalidation = System.currentTimeMillis();
	}
	
	public void releaseDataRowInstance(DataRow row) {
		dataRowPool.release(row);
	}

}
