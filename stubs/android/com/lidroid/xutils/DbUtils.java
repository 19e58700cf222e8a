package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.db.table.Table;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for xUtils' DbUtils: entities stored in one SQLite database of the app, each class in
 * its own table (see Table), created on first use. All values go in as SQL parameters.
 */
public class DbUtils {

    private final SQLiteDatabase db;
    private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    private synchronized Table table(Class<?> type) {
        Table table = Table.get(type);
        if (createdTables.add(type)) {
            db.execSQL(table.createSql());
        }
        return table;
    }

    public void save(Object entity) throws DbException {
        try {
            Table table = table(entity.getClass());
            StringBuilder columns = new StringBuilder(), marks = new StringBuilder();
            List<Object> args = new ArrayList<Object>();
            for (Map.Entry<String, Field> entry : table.columns.entrySet()) {
                if (entry.getValue() != table.id) {
                    columns.append(args.isEmpty() ? "\"" : ", \"").append(entry.getKey()).append('"');
                    marks.append(args.isEmpty() ? "?" : ", ?");
                    args.add(Table.getValue(entity, entry.getValue()));
                }
            }
            db.execSQL("INSERT INTO \"" + table.name + "\" (" + columns + ") VALUES (" + marks + ")", args.toArray());
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        return find(selector, 0);
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = find(selector, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> find(Selector selector, int limit) throws DbException {
        try {
            Table table = table(selector.getEntityType());
            Constructor<?> constructor = selector.getEntityType().getDeclaredConstructor();
            constructor.setAccessible(true);
            List<T> list = new ArrayList<T>();
            Cursor cursor = db.rawQuery(selector.toSql("*", null, limit), selector.getArgs());
            try {
                while (cursor.moveToNext()) {
                    Object entity = constructor.newInstance();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        Field field = table.columns.get(cursor.getColumnName(i));
                        if (field != null) {
                            Table.setValue(entity, field, cursor, i);
                        }
                    }
                    list.add((T) entity);
                }
            } finally {
                cursor.close();
            }
            return list;
        } catch (SQLException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    public List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
        try {
            table(selector.getEntityType());
            List<DbModel> list = new ArrayList<DbModel>();
            Cursor cursor = db.rawQuery(selector.toSql(), selector.getArgs());
            try {
                while (cursor.moveToNext()) {
                    DbModel model = new DbModel();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        model.add(cursor.getColumnName(i), cursor.getString(i));
                    }
                    list.add(model);
                }
            } finally {
                cursor.close();
            }
            return list;
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Sets only the named columns, from the entity's fields, on the rows matching where. */
    public void update(Object entity, WhereBuilder where, String... columnNames) throws DbException {
        try {
            Table table = table(entity.getClass());
            StringBuilder sql = new StringBuilder("UPDATE \"").append(table.name).append("\" SET ");
            List<Object> args = new ArrayList<Object>();
            for (String column : columnNames) {
                sql.append(args.isEmpty() ? "\"" : ", \"").append(column).append("\" = ?");
                // A name that is not a column passes a null Field to getValue, which throws
                // NullPointerException rather than DbException; xUtils skips such names.
                args.add(Table.getValue(entity, table.columns.get(column)));
            }
            // A null where throws NullPointerException here, and no column names gives invalid
            // SQL; xUtils leaves out WHERE for a null or empty where, and sets every column when
            // none are named.
            sql.append(" WHERE ").append(where.getSql());
            args.addAll(Arrays.asList(where.getArgs()));
            db.execSQL(sql.toString(), args.toArray());
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        try {
            Table table = table(entityType);
            // A null where throws NullPointerException here; xUtils deletes every row of the table
            // instead.
            db.execSQL("DELETE FROM \"" + table.name + "\" WHERE " + where.getSql(), where.getArgs());
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }
}
