/*
 * Wraps a list of fields, with primary- and foreign-key counts that the caller sets. The column
 * count is read from the list's size on each call, and the key counts stay zero until their
 * setters run.
 */
package com.meldaria.dao;

import java.util.ArrayList;

public class ReflectedFieldInfo {
    private int columnsNumber;
    private int primaryKeysNumber;
    private int foreignKeysNumber;
    private ArrayList fields;
    
    public ReflectedFieldInfo(ArrayList fields) {
        this.fields = fields;
    }

    public int getColumnsNumber() {
        return fields.size();
    }

    /**
     * Returns the held list itself, so adding or removing through it changes getColumnsNumber.
     */
    public ArrayList getFields() {
        return fields;
    }

    public int getForeignKeysNumber() {
        return foreignKeysNumber;
    }

    public int getPrimaryKeysNumber() {
        return primaryKeysNumber;
    }

    public void setForeignKeysNumber(int count) {
        foreignKeysNumber = count;
    }

    public void setPrimaryKeysNumber(int count) {
        primaryKeysNumber = count;
    }
    
}
