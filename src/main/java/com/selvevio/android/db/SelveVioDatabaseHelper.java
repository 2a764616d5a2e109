/*
 * Opens the app database, creating or upgrading it by handing the work for each registered record
 * class to an instance of that class. When a writable handle opens, it switches on SQLite foreign
 * key enforcement. Its static state is shared by the rest of the library: the registered classes,
 * which getDeleteConstraints searches when a record is deleted, and a per-class cache of column
 * definitions, which table creation and where clauses read.
 */
package com.selvevio.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates and upgrades one table per record class, each through the record's own onCreate and
 * onUpgrade.
 */
public class SelveVioDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The record classes of the open schema, searched for the columns that point at a deleted
     * record.
     */
    private static List<Class<? extends ActiveRecord>> recordClasses = new ArrayList<Class<? extends ActiveRecord>>();

    /**
     * Column lists keyed by the record's runtime class, built once and shared by all threads;
     * every access holds the map's lock.
     */
    private static final Map<Class<?>, List<ColumnDefinition>> columnDefinitions = new HashMap<Class<?>, List<ColumnDefinition>>();

    /**
     * Sets the order of the onCreate and onUpgrade calls.
     */
    private final Class<? extends ActiveRecord>[] classes;

    public SelveVioDatabaseHelper(Context context, String name, int version, Class<? extends ActiveRecord>[] classes) {
        super(context, name, null, version);
        this.classes = classes;
        // The field is static, so the most recently constructed helper decides which classes
        // getDeleteConstraints searches.
        recordClasses = Arrays.asList(classes);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Enforced once the schema is created or upgraded, so an upgrade may rebuild a table that
        // other rows point at.
        if (!db.isReadOnly() && supportsForeignKeyConstraints()) {
            db.execSQL("PRAGMA foreign_keys=ON");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<? extends ActiveRecord> type : classes) {
            // Each class creates its own table through a throwaway instance, in array order.
            newRecord(type).onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<? extends ActiveRecord> type : classes) {
            // Every class gets both versions and decides its own changes.
            newRecord(type).onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * onCreate and onUpgrade cannot throw checked exceptions, so a failure to instantiate becomes
     * an IllegalArgumentException.
     */
    private static ActiveRecord newRecord(Class<? extends ActiveRecord> type) {
        try {
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Record classes need a public no-argument constructor: " + type.getName(), e);
        }
    }

    /**
     * SQLite enforces FOREIGN KEY clauses from 3.6.19, which Android has carried since API 8.
     */
    public static boolean supportsForeignKeyConstraints() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * The columns of the record's class: every @DbColumn field, _id first.
     */
    public static List<ColumnDefinition> getColumnDefinitions(ActiveRecord record) {
        Class<?> type = record.getClass();
        synchronized (columnDefinitions) {
            List<ColumnDefinition> result = columnDefinitions.get(type);
            if (result == null) {
                result = new ArrayList<ColumnDefinition>();
                List<Class<?>> hierarchy = new ArrayList<Class<?>>();
                // Inserting at index 0 puts the root first, as in [Object, ActiveRecord, Sport],
                // so inherited columns come before the subclass's own.
                for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                    hierarchy.add(0, c);
                }
                for (Class<?> c : hierarchy) {
                    // Within one class the order is whatever getDeclaredFields gives, which Java
                    // does not fix.
                    for (Field field : c.getDeclaredFields()) {
                        if (field.isAnnotationPresent(DbColumn.class)) {
                            result.add(new ColumnDefinition(field));
                        }
                    }
                }
                // The same list is handed to every later caller for this class.
                columnDefinitions.put(type, result);
            }
            return result;
        }
    }

    /**
     * What deleting the record does to the rows of other record classes that point at it: the
     * cascadeDelete columns delete their rows, the cascadeSetNull columns are set to null.
     */
    public static List<Constraint> getDeleteConstraints(ActiveRecord record) {
        List<Constraint> result = new ArrayList<Constraint>();
        // Only registered classes are searched, so a referencing class missing from the helper's
        // array is never touched on delete.
        for (Class<? extends ActiveRecord> type : recordClasses) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    DbColumn column = field.getAnnotation(DbColumn.class);
                    // Fields typed with the record's class or a supertype count, and columns with
                    // neither cascade flag are left alone. Deleting a Game, for example, yields
                    // GameTeam's game column with cascade delete.
                    if (column != null && field.getType().isAssignableFrom(record.getClass())
                            && (column.cascadeDelete() || column.cascadeSetNull())) {
                        // The table class recorded is the registered class, even for an inherited
                        // field; cascadeDelete wins when both flags are set.
                        result.add(new Constraint(type, DatabaseUtils.getColumnNameFromField(field), column.cascadeDelete()));
                    }
                }
            }
        }
        return result;
    }
}
