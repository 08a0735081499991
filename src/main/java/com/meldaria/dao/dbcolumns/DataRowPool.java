package com.meldaria.dao.dbcolumns;

import com.meldaria.dao.DataRow;

public class DataRowPool {

	private DataRow cache[] = null;
	
	private int nextFree;
	private int rowSize;
	private String entityName;

	public DataRowPool(int cacheSize, int rowSize, String entityName) {
		this.rowSize = rowSize;
		this.nextFree = cacheSize - 1;
		
		this.entityName = entityName;
	}
	
	/**
	 * Every call allocates a DataRow of rowSize; cacheSize does not limit how many exist.
	 */
	public synchronized DataRow getInstance() {
		// não há reaproveitamento: cada chamada cria uma nova linha
		DataRow dataRow = new DataRow(rowSize);
			
		return dataRow;
	}

	/**
	 * Libera a linha informada.
	 * 
	 * @param row
	 */
	public synchronized void release(DataRow row) {
		
		row.release();
	}

}
