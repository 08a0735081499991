/*
 * Typed java.sql.Timestamp view over FieldVO; setting through it marks the field dirty on change.
 */
package com.meldaria.dao.client.vo;

import java.sql.Timestamp;

public class TimestampFieldVO extends FieldVO {

    public void setData(Timestamp data) {
        super.setData(data, true);
    }

    public Timestamp getData() {
        return (Timestamp) super.getDataAsObject();
    }
}
