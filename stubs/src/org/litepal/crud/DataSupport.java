/*
 * Stand-in for LitePal's DataSupport (LitePal is not served from a registry): a small ORM on
 * Android's SQLiteDatabase. Each model is a table named after its class; each field of a plain
 * type is a column named after the field in lower case; a field named "id" (any case) holds the
 * row id. As in LitePal, update() and updateAll() write only the fields that differ from those of
 * a model just made.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.litepal.LitePal;
import org.litepal.annotation.Column;
import org.litepal.crud.callback.SaveCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DataSupport {

    private long baseObjId;

    public boolean save() {
        ContentValues values = values(this, false);
        SQLiteDatabase db = db(getClass());
        if (baseObjId > 0 && db.update(table(getClass()), values, "id = ?", new String[]{baseObjId + ""}) > 0) {
            return true;
        }
        long id = db.insert(table(getClass()), null, values);
        if (id <= 0) {
            return false;
        }
        baseObjId = id;
        Field idField = idField(getClass());
        if (idField != null) {
            set(idField, this, id);
        }
        return true;
    }

    public int update(long id) {
        return db(getClass()).update(table(getClass()), values(this, true), "id = ?", new String[]{id + ""});
    }

    public int updateAll(String... conditions) {
        return db(getClass()).update(table(getClass()), values(this, true), clause(conditions), args(conditions));
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return new ClusterQuery().findFirst(modelClass);
    }

    public static <T extends DataSupport> void saveAll(Collection<T> models) {
        for (T model : models) {
            model.save();
        }
    }

    public static <T extends DataSupport> SaveExecutor saveAllAsync(final Collection<T> models) {
        return new SaveExecutor(models);
    }

    public static int delete(Class<?> modelClass, long id) {
        return db(modelClass).delete(table(modelClass), "id = ?", new String[]{id + ""});
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db(modelClass).delete(table(modelClass), clause(conditions), args(conditions));
    }

    /** Runs an async saveAll and calls back on the main thread. */
    public static class SaveExecutor {
        private final Collection<? extends DataSupport> models;

        SaveExecutor(Collection<? extends DataSupport> models) {
            this.models = models;
        }

        public void listen(final SaveCallback callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = true;
                    for (DataSupport model : models) {
                        ok &= model.save();
                    }
                    final boolean success = ok;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFinish(success);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || (column != null && column.ignore())
                        || sqlType(f.getType()) == null || f.getName().equalsIgnoreCase("id")) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    static Field idField(Class<?> modelClass) {
        for (Field f : modelClass.getDeclaredFields()) {
            if (f.getName().equalsIgnoreCase("id") && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    static SQLiteDatabase db(Class<?> modelClass) {
        StringBuilder columns = new StringBuilder();
        for (Field f : columns(modelClass)) {
            columns.append(", ").append(f.getName().toLowerCase()).append(' ').append(sqlType(f.getType()));
        }
        return LitePal.getDatabase(table(modelClass), columns.toString());
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == short.class || type == boolean.class
                || type == Integer.class || type == Long.class || type == Boolean.class) {
            return "integer";
        }
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "real";
        }
        return type == String.class ? "text" : null;
    }

    private static ContentValues values(DataSupport model, boolean skipDefaults) {
        ContentValues values = new ContentValues();
        try {
            Object fresh = skipDefaults ? model.getClass().newInstance() : null;
            for (Field f : columns(model.getClass())) {
                Object v = f.get(model);
                String name = f.getName().toLowerCase();
                if (skipDefaults && (v == null || v.equals(f.get(fresh)))) {
                    continue;
                }
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof Boolean) {
                    values.put(name, (Boolean) v ? 1 : 0);
                } else if (v instanceof Number) {
                    if (v instanceof Float || v instanceof Double) {
                        values.put(name, ((Number) v).doubleValue());
                    } else {
                        values.put(name, ((Number) v).longValue());
                    }
                } else {
                    values.put(name, v.toString());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    static <T> T read(Class<T> modelClass, Cursor cursor) {
        try {
            T model = modelClass.newInstance();
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            ((DataSupport) model).baseObjId = id;
            Field idField = idField(modelClass);
            if (idField != null) {
                set(idField, model, id);
            }
            for (Field f : columns(modelClass)) {
                int i = cursor.getColumnIndex(f.getName().toLowerCase());
                if (i < 0 || cursor.isNull(i)) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(model, cursor.getString(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(model, cursor.getInt(i) != 0);
                } else if (t == float.class || t == Float.class) {
                    f.set(model, cursor.getFloat(i));
                } else if (t == double.class || t == Double.class) {
                    f.set(model, cursor.getDouble(i));
                } else {
                    set(f, model, cursor.getLong(i));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object model, long v) {
        try {
            Class<?> t = f.getType();
            if (t == int.class || t == Integer.class) {
                f.set(model, (int) v);
            } else if (t == short.class) {
                f.set(model, (short) v);
            } else {
                f.set(model, v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
