package com.lidroid.xutils.db.sqlite;

/**
 * Stand-in for xUtils' DbModelSelector: a grouped query giving chosen columns as DbModels.
 */
public class DbModelSelector {

    private final Selector selector;
    private final String groupBy;
    private String columns = "*";

    DbModelSelector(Selector selector, String groupBy) {
        this.selector = selector;
        this.groupBy = groupBy;
    }

    public DbModelSelector orderBy(String columnName, boolean desc) {
        selector.orderBy(columnName, desc);
        return this;
    }

    public DbModelSelector select(String... columnNames) {
        StringBuilder sb = new StringBuilder();
        for (String column : columnNames) {
            sb.append(sb.length() > 0 ? ", \"" : "\"").append(column).append('"');
        }
        columns = sb.toString();
        return this;
    }

    public Class<?> getEntityType() {
        return selector.getEntityType();
    }

    public String toSql() {
        return selector.toSql(columns, groupBy, 0);
    }

    public String[] getArgs() {
        return selector.getArgs();
    }
}
