package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.table.Table;

/**
 * Stand-in for xUtils' Selector: a query on the table of one entity class.
 */
public class Selector {

    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        where = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : "");
        return this;
    }

    public DbModelSelector groupBy(String columnName) {
        return new DbModelSelector(this, columnName);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The SELECT of the given columns, grouped by groupBy when not null, limited when limit > 0. */
    public String toSql(String columns, String groupBy, int limit) {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns)
                .append(" FROM \"").append(Table.get(entityType).name).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where.getSql());
        }
        if (groupBy != null) {
            sql.append(" GROUP BY \"").append(groupBy).append('"');
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    public String[] getArgs() {
        Object[] args = where == null ? new Object[0] : where.getArgs();
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Booleans and Dates are bound as their toString text, not as the 1/0 or milliseconds
            // Table stores; xUtils converts them first.
            strings[i] = String.valueOf(args[i]);
        }
        return strings;
    }
}
