/*
 * Stateless reflection helpers shared by the record classes. Table and column names come straight
 * from class and field names, and fields are found by walking from a record's class up through its
 * superclasses.
 */
package com.selvevio.android.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers that map record classes and fields to tables and columns.
 */
public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /**
     * The table of a record class is named after the class, e.g. Team for com.example.Team.
     */
    public static String getTableName(Class<?> type) {
        // The package is dropped, so two record classes with the same simple name map to one table
        // name.
        return type.getSimpleName();
    }

    /**
     * The column of a field is named after the field, so where clauses can use field names.
     */
    public static String getColumnNameFromField(Field field) {
        return field.getName();
    }

    /**
     * For a name that no class in the hierarchy declares, getFieldQuietly gives null and the get
     * call throws NullPointerException.
     */
    public static Object getObject(ActiveRecord record, String fieldName) throws IllegalAccessException {
        return getFieldQuietly(record, fieldName).get(record);
    }

    /**
     * Finds the named field in the record's class or one of its superclasses.
     *
     * @return the field, or null when no class in the hierarchy declares it
     */
    public static Field getFieldQuietly(ActiveRecord record, String fieldName) {
        // The walk starts at the concrete class, so a subclass field hides a superclass field of
        // the same name.
        for (Class<?> type = record.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                // Lets private and protected fields be read and written too.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * The public fields of the record's class (and its superclasses) that hold a OneToManyCursor.
     */
    public static List<Field> getOneToManyCursorFields(ActiveRecord record) {
        List<Field> result = new ArrayList<Field>();
        // Subclass fields come before superclass ones, and the walk ends after Object.
        for (Class<?> type = record.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // The declared type must be OneToManyCursor exactly, whatever its type argument;
                // subclass-typed or non-public fields are skipped.
                if (OneToManyCursor.class.equals(field.getType()) && Modifier.isPublic(field.getModifiers())) {
                    result.add(field);
                }
            }
        }
        return result;
    }

    /**
     * Foreign keys load lazily: a referenced record holds only its _id until refreshIfLazy, so
     * records that point at each other (a game and its box score) do not load each other forever.
     */
    public static boolean shouldBeLazyLoaded(Field field) {
        // True for fields typed ActiveRecord or any subclass of it.
        return ActiveRecord.class.isAssignableFrom(field.getType());
    }
}
