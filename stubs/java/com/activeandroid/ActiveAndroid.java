/*
 * Stand-in: a small replacement for the ActiveAndroid library, written from the app's calls,
 * doing the real work on Android's SQLite.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the database. Every table access goes through here under one lock, so any thread may
 * use the models. A table is created (if missing) the first time its class is used.
 */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "phirki.db";
    private static final Object LOCK = new Object();

    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sCreated = new HashSet<Class<?>>();
    private static final Map<Class<?>, List<Field>> sColumns = new HashMap<Class<?>, List<Field>>();

    private ActiveAndroid() {
    }

    /**
     * Drops all previous state (closing any earlier database) and opens "phirki.db" in the
     * given context's application context. Call from Application.onCreate.
     */
    public static void initialize(Context context) {
        synchronized (LOCK) {
            if (sHelper != null) {
                try {
                    sHelper.close();
                } catch (RuntimeException ignored) {
                    // The old database may already be gone (e.g. a test framework reset); drop it.
                }
                sHelper = null;
            }
            sCreated.clear();
            sColumns.clear();
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sHelper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /**
     * Used by com.activeandroid.query: rows of the table matching where/args (either may be
     * null), in orderBy order, at most limit rows (null for no limit).
     */
    public static <T extends Model> List<T> query(Class<T> type, String where, String[] args, String orderBy, String limit) {
        synchronized (LOCK) {
            List<Field> fields = columns(type);
            List<T> result = new ArrayList<T>();
            Cursor c = database(type).query(tableName(type), null, where, args, null, null, orderBy, limit);
            try {
                while (c.moveToNext()) {
                    T item = newInstance(type);
                    item.mId = c.getLong(c.getColumnIndexOrThrow("Id"));
                    for (Field f : fields) {
                        readField(item, f, c, c.getColumnIndexOrThrow(f.getAnnotation(Column.class).name()));
                    }
                    result.add(item);
                }
            } finally {
                c.close();
            }
            return result;
        }
    }

    /**
     * Used by com.activeandroid.query: deletes the rows query() would return for the same
     * arguments and returns their number.
     */
    public static int delete(Class<? extends Model> type, String where, String[] args, String orderBy, String limit) {
        synchronized (LOCK) {
            String table = tableName(type);
            if (orderBy != null || limit != null) {
                where = "Id IN (SELECT Id FROM \"" + table + "\""
                        + (where != null ? " WHERE " + where : "")
                        + (orderBy != null ? " ORDER BY " + orderBy : "")
                        + (limit != null ? " LIMIT " + limit : "") + ")";
            }
            return database(type).delete(table, where, args);
        }
    }

    static void save(Model model) {
        synchronized (LOCK) {
            Class<? extends Model> type = model.getClass();
            SQLiteDatabase db = database(type);
            String table = tableName(type);
            ContentValues values = new ContentValues();
            for (Field f : columns(type)) {
                putValue(values, f.getAnnotation(Column.class).name(), get(f, model));
            }
            if (model.mId != null) {
                // No OR clause, so each column's own ON CONFLICT action applies (REPLACE drops
                // the other row that holds the unique value).
                int updated = db.updateWithOnConflict(table, values, "Id = ?",
                        new String[]{String.valueOf(model.mId)}, SQLiteDatabase.CONFLICT_NONE);
                if (updated > 0) {
                    return;
                }
                values.put("Id", model.mId);
            }
            long id = db.insertWithOnConflict(table, "Id", values, SQLiteDatabase.CONFLICT_NONE);
            if (id != -1) {
                model.mId = id;
            }
        }
    }

    static void delete(Model model) {
        synchronized (LOCK) {
            if (model.mId != null) {
                Class<? extends Model> type = model.getClass();
                database(type).delete(tableName(type), "Id = ?", new String[]{String.valueOf(model.mId)});
            }
        }
    }

    private static SQLiteDatabase database(Class<? extends Model> type) {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (!sCreated.contains(type)) {
            db.execSQL(createSql(type));
            sCreated.add(type);
        }
        return db;
    }

    private static String createSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"")
                .append(tableName(type)).append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        Map<String, Column.ConflictAction> groupActions = new HashMap<String, Column.ConflictAction>();
        for (Field f : columns(type)) {
            Column column = f.getAnnotation(Column.class);
            sql.append(", \"").append(column.name()).append("\" ").append(sqlType(f.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            for (String group : column.uniqueGroups()) {
                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<String>());
                }
                groups.get(group).add("\"" + column.name() + "\"");
                groupActions.put(group, column.onUniqueConflicts());
            }
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            sql.append(", UNIQUE(").append(join(group.getValue()))
                    .append(") ON CONFLICT ").append(groupActions.get(group.getKey()).name());
        }
        return sql.append(")").toString();
    }

    private static String join(List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            out.append(out.length() == 0 ? "" : ", ").append(part);
        }
        return out.toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == Integer.class || t == int.class || t == Long.class || t == long.class
                || t == Boolean.class || t == boolean.class) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }

    private static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        return table.name();
    }

    /** The @Column fields of type and its superclasses up to Model, made accessible. */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = sColumns.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class)) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            sColumns.put(type, fields);
        }
        return fields;
    }

    private static void putValue(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Integer) {
            values.put(name, (Integer) value);
        } else if (value instanceof Long) {
            values.put(name, (Long) value);
        } else {
            values.put(name, value.toString());
        }
    }

    /** Sets f from the cursor; a NULL column becomes null (primitive fields keep their value). */
    private static void readField(Model item, Field f, Cursor c, int index) {
        Class<?> t = f.getType();
        if (c.isNull(index)) {
            if (!t.isPrimitive()) {
                set(f, item, null);
            }
        } else if (t == String.class) {
            set(f, item, c.getString(index));
        } else if (t == Integer.class || t == int.class) {
            set(f, item, c.getInt(index));
        } else if (t == Long.class || t == long.class) {
            set(f, item, c.getLong(index));
        } else if (t == Boolean.class || t == boolean.class) {
            set(f, item, c.getInt(index) != 0);
        }
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        }
    }

    private static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
