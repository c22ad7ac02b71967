/*
 * Stores plain objects in one SQLite database by reflection: create hands out one shared store per
 * application context, and its synchronized methods share that single database handle. Save,
 * findAllByWhere and delete each call table first, so the class's table is created with CREATE
 * TABLE IF NOT EXISTS before any insert, query or delete touches it. Save writes one row and sets
 * the generated key back on the object. findAllByWhere rebuilds each row through the class's
 * no-argument constructor, reading only the columns that are present and not null.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the afinal library's FinalDb, which no registry serves: a small object store on
 * the platform's SQLite. Each class gets one table, named after the class, with one column per
 * non-static, non-transient field of a plain type, named as the field. An int or long field
 * named {@code _id} is the autoincrement key and is set back on the object by save.
 */
public class FinalDb {
    private static final String DB_NAME = "afinal.db";
    private static final String ID = "_id";
    private static FinalDb sInstance;
    private final Context mContext;
    private final SQLiteDatabase mDb;

    private FinalDb(Context context) {
        mContext = context;
        mDb = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    /** One store for the application. */
    public static synchronized FinalDb create(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new FinalDb(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void save(Object entity) {
        ContentValues values = new ContentValues();
        Field idField = null;
        try {
            for (Field field : columns(entity.getClass())) {
                if (ID.equals(field.getName())) {
                    idField = field;
                    continue;
                }
                Object value = field.get(entity);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(field.getName(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    values.put(field.getName(), value.toString());
                }
            }
            long rowId = mDb.insert(table(entity.getClass()), null, values);
            if (idField != null && rowId != -1) {
                if (idField.getType() == long.class) {
                    idField.setLong(entity, rowId);
                } else {
                    idField.setInt(entity, (int) rowId);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhere(clazz, null);
    }

    /**
     * The where clause is the caller's SQL, without the WHERE keyword; null finds every row.
     */
    public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = mDb.query(table(clazz), null, strWhere, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.newInstance();
                for (Field field : columns(clazz)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index != -1 && !cursor.isNull(index)) {
                        field.set(entity, read(cursor, index, field.getType()));
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes the row whose key is the object's {@code _id}.
     */
    public synchronized void delete(Object entity) {
        try {
            Field idField = entity.getClass().getDeclaredField(ID);
            idField.setAccessible(true);
            mDb.delete(table(entity.getClass()), ID + "=?", new String[]{String.valueOf(idField.get(entity))});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String table(Class<?> clazz) {
        String name = clazz.getName().replace('.', '_');
        StringBuilder sql = new StringBuilder();
        for (Field field : columns(clazz)) {
            sql.append(sql.length() == 0 ? "" : ", ").append(field.getName()).append(' ');
            Class<?> type = field.getType();
            if (ID.equals(field.getName())) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
                sql.append("REAL");
            } else {
                sql.append(type == String.class || type == char.class || type == Character.class ? "TEXT" : "INTEGER");
            }
        }
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (" + sql + ")");
        return name;
    }

    private static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !isPlain(field.getType())) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static boolean isPlain(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        }
        return cursor.getString(index);
    }
}
