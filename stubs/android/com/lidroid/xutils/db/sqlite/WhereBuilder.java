package com.lidroid.xutils.db.sqlite;

/**
 * Stand-in for xUtils' WhereBuilder: one condition "column op ?" with its value as a parameter.
 */
public class WhereBuilder {

    private final String sql;
    private final Object[] args;

    private WhereBuilder(String sql, Object... args) {
        this.sql = sql;
        this.args = args;
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        if (value == null) {
            return new WhereBuilder("\"" + columnName + "\"" + ("=".equals(op) ? " IS NULL" : " IS NOT NULL"));
        }
        // Binds the value unconverted; xUtils first converts Booleans and Dates.
        return new WhereBuilder("\"" + columnName + "\" " + op + " ?", value);
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        return args;
    }
}
