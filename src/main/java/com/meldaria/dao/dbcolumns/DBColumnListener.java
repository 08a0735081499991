/*
 * Lets a column transform every value before DBColumn.setData stores it.
 */
package com.meldaria.dao.dbcolumns;

import java.io.Serializable;

public interface DBColumnListener extends Serializable {
	public Object processSetValue(Object newValue);
}
