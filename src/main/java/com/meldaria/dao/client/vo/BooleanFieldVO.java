/*
 * Stores a boolean as the string "S" or "N"; reading treats null or any other string as false.
 */
package com.meldaria.dao.client.vo;

public class BooleanFieldVO extends FieldVO {

    public void setData(boolean data) {
        super.setData(data ? "S" : "N", true);
    }

    public boolean getData() {
        String data = (String) super.getDataAsObject();
        return data == null ? false : data.equalsIgnoreCase("S");
    }
}
