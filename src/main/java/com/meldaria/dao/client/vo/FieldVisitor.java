/*
 * Loads a value into a field without marking it dirty.
 */
package com.meldaria.dao.client.vo;

public class FieldVisitor {

    public static void setFieldValue(FieldVO field, Object data) {
        field.setData(data, false);
    }

}
