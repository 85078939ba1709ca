/*
 * Maps plain entity classes onto SQLite tables through reflection. db(clazz) opens the database
 * and, the first time a class is used on this instance, creates its table with columns taken from
 * fields(). save and update turn the field values into a row with values(); the find methods turn
 * cursor rows back into new objects. The set of created tables is shared state. onUpgrade runs
 * inside getWritableDatabase, first letting the listener drop tables and then clearing that set,
 * so db() creates each table again on its next use.
 */
package com.dalsaria.ad.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalsaria.ad.bitmap.core.TableUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small object store on SQLite: one table per entity class, made from its int, long and String
 * fields, with the int field "id" as its key.
 */
public class AdDb {
    private static final String TAG = "AdDb";
    private final SQLiteOpenHelper helper;
    private final boolean debug;
    /**
     * The classes whose CREATE TABLE has already run on this instance, which lets db() skip that
     * statement on later calls.
     */
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    private AdDb(Context context, String dbName, boolean debug, int version, final DbUpdateListener listener) {
        this.debug = debug;
        // onCreate does nothing, because tables are made lazily per class in db().
        helper = new SQLiteOpenHelper(context, dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (listener != null) {
                    listener.dropAdTable(db);
                }
                tables.clear();
            }
        };
    }

    public static AdDb create(Context context, String dbName, boolean debug, int version, DbUpdateListener listener) {
        return new AdDb(context, dbName, debug, version, listener);
    }

    /**
     * Takes only non-static int, long and String fields declared on the class itself, not those of
     * superclasses. Fields of any other type, such as boolean, are neither stored nor loaded.
     */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isStatic(field.getModifiers())
                    && (type == int.class || type == long.class || type == String.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Synchronized so that the check and update of the shared tables set happen as one step. For
     * AdInfoEntity, the statement is CREATE TABLE IF NOT EXISTS
     * com_dalsaria_ad_entity_AdInfoEntity (id INTEGER PRIMARY KEY AUTOINCREMENT, adId TEXT, ...).
     * A table that already exists is left as it is.
     */
    private synchronized SQLiteDatabase db(Class<?> clazz) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!tables.contains(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(TableUtils.getTableName(clazz)).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(clazz)) {
                // The id field is skipped here because the key column is already declared.
                if (!field.getName().equals("id")) {
                    sql.append(", ").append(field.getName())
                            .append(field.getType() == String.class ? " TEXT" : " INTEGER");
                }
            }
            exec(db, sql.append(")").toString());
            tables.add(clazz);
        }
        return db;
    }

    private void exec(SQLiteDatabase db, String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
        db.execSQL(sql);
    }

    /**
     * Leaves out id, so insert lets SQLite choose the key and update never changes it. int and
     * long values are both stored as long.
     */
    private static ContentValues values(Object entity) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : fields(entity.getClass())) {
            if (field.getName().equals("id")) {
                continue;
            }
            Object value = field.get(entity);
            // Only String fields can be null here; int and long fields arrive boxed.
            if (value == null) {
                values.putNull(field.getName());
            } else if (value instanceof String) {
                values.put(field.getName(), (String) value);
            } else {
                values.put(field.getName(), ((Number) value).longValue());
            }
        }
        return values;
    }

    /**
     * The class must declare an int field named id, or getInt/setInt fail; a missing field
     * surfaces as IllegalArgumentException from save and update.
     */
    private static Field idField(Class<?> clazz) throws NoSuchFieldException {
        Field id = clazz.getDeclaredField("id");
        id.setAccessible(true);
        return id;
    }

    /** Inserts the entity and sets its new id. */
    public void save(Object entity) {
        try {
            // insert returns the new rowid, or -1 when the insert fails. That value is narrowed to
            // int and written into the entity's id.
            long id = db(entity.getClass()).insert(TableUtils.getTableName(entity.getClass()), null, values(entity));
            idField(entity.getClass()).setInt(entity, (int) id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Writes the entity over the row with its id. */
    public void update(Object entity) {
        try {
            Class<?> clazz = entity.getClass();
            // Matches the row by the entity's current id. An entity with id 0, never saved,
            // matches no row, since AUTOINCREMENT keys start at 1.
            db(clazz).update(TableUtils.getTableName(clazz), values(entity), "id=?",
                    new String[]{String.valueOf(idField(clazz).getInt(entity))});
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhereOrdered(clazz, null, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        return findAllByWhereOrdered(clazz, where, null);
    }

    /**
     * where and orderBy are raw SQL fragments with no bound arguments; null means all rows and no
     * particular order.
     */
    public <T> List<T> findAllByWhereOrdered(Class<T> clazz, String where, String orderBy) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = db(clazz).query(TableUtils.getTableName(clazz), null, where, null, null, null, orderBy);
        try {
            List<Field> fields = fields(clazz);
            while (cursor.moveToNext()) {
                // Each entity class needs a no-argument constructor, which may be private.
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int column = cursor.getColumnIndex(field.getName());
                    // A field whose column is missing or NULL keeps its default value (0 or null).
                    if (column < 0 || cursor.isNull(column)) {
                        continue;
                    }
                    if (field.getType() == String.class) {
                        field.set(entity, cursor.getString(column));
                    } else if (field.getType() == int.class) {
                        field.setInt(entity, cursor.getInt(column));
                    } else {
                        field.setLong(entity, cursor.getLong(column));
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        } finally {
            // The cursor is closed even when building an entity fails.
            cursor.close();
        }
        return list;
    }

    public void deleteAll(Class<?> clazz) {
        db(clazz).delete(TableUtils.getTableName(clazz), null, null);
    }

    /**
     * where is raw SQL; null deletes every row of the class's table.
     */
    public void deleteByWhere(Class<?> clazz, String where) {
        db(clazz).delete(TableUtils.getTableName(clazz), where, null);
    }
}
