/*
 * Holds one nullable column value with a dirty flag. Typed subclasses set data as dirty, while
 * loading paths pass a false flag, and comparison orders null first.
 */
package com.meldaria.dao.client.vo;

import com.meldaria.util.StringComparator;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class FieldVO implements Serializable, Comparable {


    private Object data = null;
    private boolean dirty = false;
    private boolean isComparable;
    private boolean onlyNull;

    public Object getDataAsObject() {
        return data;
    }

    public FieldVO() {
    }

    /**
     * Does nothing when the value is unchanged: both values are null, they are equal by equals, or
     * both are BigDecimals equal by compareTo, so 1.0 replacing 1.00 keeps the old data and dirty
     * flag. Any real change stores the value and overwrites the flag with isDirty, so a clean load
     * clears an earlier dirty mark.
     */
    protected void setData(Object data, boolean isDirty) {
        if (this.data == null) {
            if (data == null) {
                return;
            }
        } else {
            if (data != null) {
                if ((this.data instanceof BigDecimal) && (data instanceof BigDecimal)) {
                    if (((BigDecimal) data).compareTo((BigDecimal) this.data) == 0)
                        return;
                } else if (this.data.equals(data)) {
                    return;
                }
            }
        }
        this.data = data;
        this.dirty = isDirty;
    }

    public void setData(Object data) {
        setData(data, true);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Throws ClassCastException if o is not a FieldVO. String data is compared through
     * StringComparator; any other data must be Comparable with the other value's type.
     */
    public int compareTo(Object o) {
        FieldVO other = (FieldVO) o;

        if (data == null) {
            if (other.data == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (other.data == null) {
            return 1;
        }

        if (this.data instanceof String) {
            return StringComparator.compare((String) data, (String) other.data);
        }

        return ((Comparable) this.data).compareTo(other.data);
    }

    public boolean isComparable() {
        return isComparable;
    }

    public void setComparable(boolean b) {
        isComparable = b;
    }

    public void setOnlyNull(boolean onlyNull) {
        this.onlyNull = onlyNull;
    }

    public boolean isOnlyNull() {
        return this.onlyNull;
    }

    public void copyTo(FieldVO other) {
        other.data = this.data;
        other.dirty = this.dirty;
        other.isComparable = this.isComparable;
        other.onlyNull = this.onlyNull;
    }


}
