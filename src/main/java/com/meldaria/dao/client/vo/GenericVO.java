/*
 * Serializable contract for value objects, with three int selectors for field subsets and a hook
 * that fills lookup fields.
 */
package com.meldaria.dao.client.vo;

import java.io.Serializable;

public interface GenericVO extends Serializable {


	public void populateLookupFields() throws Exception;
	
	public static final int ONLY_NON_NULL = 0;
	public static final int ONLY_DIRTY = 1;
	public static final int ALL_FIELDS = 2;
	
}
