/*
 * Builds a value object from one row of database columns. It creates an instance of the requested
 * class and gets that class's reflected fields, keyed by column reference name, from the runtime
 * metadata. It then loads each matching column's data without marking the field dirty.
 */
package com.meldaria.dao;

import com.meldaria.dao.client.vo.FieldVO;
import com.meldaria.dao.client.vo.FieldVisitor;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.lang.reflect.Field;
import java.util.HashMap;

public class ValueObjectBuilder {

	private RuntimeMetaData runtime;

	public ValueObjectBuilder(RuntimeMetaData runtime) {

		super();
		this.runtime = runtime;
	}

	public GenericVO buildValueObject(Class iClass, DBColumn[] dataColumns) throws DAOException {

		GenericVO vo = null;
		try {
			vo = (GenericVO) iClass.newInstance();

			HashMap map = (HashMap) runtime.getReflectedFields(iClass);
			Field reflectField;
			FieldVO field = null;
			DBColumn column = null;

			// Once as many fields have been set as the map holds, any remaining columns are
			// skipped.
			int done = map.size();
			int setted = 0;
			int size = dataColumns.length;

			for (int i = 0; i < size; i++) {
				column = dataColumns[i];
				reflectField = (Field) map.get(column.getReferenceName());
				if (null != reflectField) {
					field = (FieldVO) reflectField.get(vo);
					FieldVisitor.setFieldValue(field, column.getData());
					setted++;
					if (done == setted)
						break;
				}
			}
			return vo;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DAOException(e.getMessage());
		}
	}
}
