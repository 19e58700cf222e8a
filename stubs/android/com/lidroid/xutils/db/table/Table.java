package com.lidroid.xutils.db.table;

import android.database.Cursor;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for xUtils' table mapping of an entity class. Table name: the class name with '.' as
 * '_'. Each non-static, non-transient field of a storable type is a column named by its @Column
 * or else by the field; the @Id field, or else the field "id", is the autoincrement key.
 */
public class Table {

    private static final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();

    public final String name;
    public final Map<String, Field> columns = new LinkedHashMap<String, Field>();
    public Field id;

    private Table(Class<?> type) {
        name = type.getName().replace('.', '_');
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                columns.put(column != null ? column.column() : field.getName(), field);
                // Without @Id, only a field named "id" becomes the key here; xUtils also accepts
                // "_id".
                if (field.isAnnotationPresent(Id.class) || id == null && field.getName().equals("id")) {
                    id = field;
                }
            }
        }
    }

    public static synchronized Table get(Class<?> type) {
        Table table = tables.get(type);
        if (table == null) {
            table = new Table(type);
            tables.put(type, table);
        }
        return table;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        // char, Character and java.sql.Date fields are skipped here, though xUtils stores them.
        return type == byte[].class ? "BLOB" : null;
    }

    public String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (");
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            if (sql.charAt(sql.length() - 1) != '(') {
                sql.append(", ");
            }
            sql.append('"').append(entry.getKey()).append("\" ").append(sqlType(entry.getValue().getType()));
            if (entry.getValue() == id) {
                // This is added for a key of any type. xUtils makes only an int or long key
                // autoincrement and gives other keys a plain PRIMARY KEY, and SQLite accepts
                // AUTOINCREMENT only on an INTEGER PRIMARY KEY.
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        return sql.append(')').toString();
    }

    /** The value of the field as stored: booleans as 1/0, dates as milliseconds. */
    public static Object getValue(Object entity, Field field) throws IllegalAccessException {
        Object value = field.get(entity);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value instanceof Date ? ((Date) value).getTime() : value;
    }

    /** Sets the field from column i of the cursor. */
    public static void setValue(Object entity, Field field, Cursor cursor, int i) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(i)) {
            if (!type.isPrimitive()) {
                field.set(entity, null);
            }
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(i));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(i));
        } else if (type == short.class || type == Short.class) {
            field.set(entity, cursor.getShort(i));
        } else if (type == byte.class || type == Byte.class) {
            field.set(entity, (byte) cursor.getInt(i));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(entity, cursor.getInt(i) != 0);
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(i));
        } else if (type == double.class || type == Double.class) {
            field.set(entity, cursor.getDouble(i));
        } else if (type == Date.class) {
            field.set(entity, new Date(cursor.getLong(i)));
        } else if (type == byte[].class) {
            field.set(entity, cursor.getBlob(i));
        } else {
            field.set(entity, cursor.getString(i));
        }
    }
}
