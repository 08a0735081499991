/*
 * String field compared by the default-locale Collator instead of FieldVO's comparator, with nulls
 * ordered first.
 */
package com.meldaria.dao.client.vo;

import java.text.Collator;

public class StringFieldVO extends FieldVO {

    /**
     * Static, so one collator is shared by all instances and is not part of serialized state;
     * compareTo recreates it when it is null.
     */
    private static transient Collator stringCollator = Collator.getInstance();

    public void setData(String data) {
        super.setData(data, true);
    }

    public String getData() {
        return (String) super.getDataAsObject();
    }

    public int compareTo(Object o) {
        if (stringCollator == null) {
            stringCollator = Collator.getInstance();
        }
        return compareFields(o);
    }

    public int compareFields(Object o) {
        // Throws ClassCastException unless o is also a StringFieldVO.
        StringFieldVO other = (StringFieldVO) o;
        String thisData = this.getData();
        String otherData = other.getData();
        if (thisData == null) {
            if (otherData == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (otherData == null) {
            return 1;
        }
        return stringCollator.compare(thisData, otherData);
    }

}
