package com.lidroid.xutils.db.table;

import java.util.HashMap;

/**
 * Stand-in for xUtils' DbModel: one result row, column name to value.
 */
public class DbModel {

    private final HashMap<String, String> values = new HashMap<String, String>();

    public void add(String columnName, String value) {
        values.put(columnName, value);
    }

    public String getString(String columnName) {
        return values.get(columnName);
    }

    public int getInt(String columnName) {
        return Integer.parseInt(values.get(columnName));
    }
}
