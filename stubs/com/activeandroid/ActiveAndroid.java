// Stand-in for the ActiveAndroid ORM, written for this app: opens the SQLite database named by the
// manifest's AA_DB_NAME meta-data, with foreign keys enforced, and makes a table for each model
// class listed in AA_MODELS; then maps rows to models and back for Model and Select.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    private ActiveAndroid() {}

    public static void initialize(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            database = context.openOrCreateDatabase(meta.getString("AA_DB_NAME"), Context.MODE_PRIVATE, null);
            database.execSQL("PRAGMA foreign_keys = ON");
            for (String name : meta.getString("AA_MODELS").split(",")) {
                createTable(Class.forName(name.trim()));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTable(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type)
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name());
            if (field.getType() == String.class) {
                sql.append(" TEXT");
            } else {
                // Every non-String column is declared INTEGER in this stub, whereas ActiveAndroid
                // declares float and double columns REAL.
                sql.append(" INTEGER");
            }
            if (Model.class.isAssignableFrom(field.getType())) {
                sql.append(" REFERENCES ").append(tableName(field.getType())).append("(Id) ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' '));
            }
        }
        database.execSQL(sql.append(')').toString());
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static SQLiteDatabase database() {
        return database;
    }

    static ContentValues values(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            String name = field.getAnnotation(Column.class).name();
            Object value = field.get(model);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Model) {
                values.put(name, ((Model) value).getId());
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else {
                // Any other value is cast to Number and stored as a long, so in this stub a
                // Boolean field throws and a float or double loses its fraction, unlike
                // ActiveAndroid, which stores both properly.
                values.put(name, ((Number) value).longValue());
            }
        }
        return values;
    }

    /** Rows of the type's table that match the selection; columns of a model type are loaded. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> query(Class<T> type, String selection, String[] args,
                                                  String orderBy, String limit) {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = database.query(tableName(type), null, selection, args,
                null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T model = type.getDeclaredConstructor().newInstance();
                model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    Class<?> fieldType = field.getType();
                    if (cursor.isNull(index)) {
                        if (!fieldType.isPrimitive()) field.set(model, null);
                    } else if (fieldType == String.class) {
                        field.set(model, cursor.getString(index));
                    } else if (fieldType == int.class || fieldType == Integer.class) {
                        field.set(model, cursor.getInt(index));
                    } else if (fieldType == long.class || fieldType == Long.class) {
                        field.set(model, cursor.getLong(index));
                    } else {
                        // Each row and each referenced model becomes a new instance in this stub,
                        // unlike ActiveAndroid, which reuses instances from its entity cache.
                        field.set(model, Model.load((Class<? extends Model>) fieldType, cursor.getLong(index)));
                    }
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return models;
    }
}
