/*
 * Typed BigDecimal view over FieldVO; setting through it marks the field dirty when the value
 * changes.
 */
package com.meldaria.dao.client.vo;

import java.math.BigDecimal;

public class BigDecimalFieldVO extends FieldVO {

    public void setData(BigDecimal data) {
        super.setData(data, true);
    }

    public BigDecimal getData() {
        return (BigDecimal) super.getDataAsObject();
    }
}
