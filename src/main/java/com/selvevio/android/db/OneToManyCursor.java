/*
 * Lazily queries the child table for a parent record and walks the result. The constructor only
 * reads the child class from the field's generic type. The first call to any cursor method finds
 * the child's column that refers to the parent, runs the query once and keeps the Cursor, which
 * every later call reuses. getActiveRecord turns the row at the current position into a new child
 * record.
 */
package com.selvevio.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;

/**
 * The child records of a parent record: the rows of the field's generic type whose foreign key of
 * the parent's type holds the parent's _id, in _id order. The query runs on first use.
 */
public class OneToManyCursor<T extends ActiveRecord> {

    private final SQLiteDatabase db;
    private final Class<T> childClass;
    private final ActiveRecord parent;
    /**
     * Null until the first successful query; after that the same Cursor serves every call and the
     * query is not rerun.
     */
    private Cursor cursor;

    @SuppressWarnings("unchecked")
    public OneToManyCursor(SQLiteDatabase db, Field field, ActiveRecord parent) {
        this.db = db;
        this.parent = parent;
        // The field must be declared with a class as its type argument, such as
        // OneToManyCursor<GameTeam>; a raw field fails this cast with ClassCastException.
        ParameterizedType type = (ParameterizedType) field.getGenericType();
        this.childClass = (Class<T>) type.getActualTypeArguments()[0];
    }

    private Cursor getCursor() throws DatabaseException {
        if (cursor == null) {
            String foreignKey = null;
            // Searches the child class and then its superclasses, stopping after the first class
            // that has a match.
            for (Class<?> type = childClass; type != null && foreignKey == null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // A match is a @DbColumn field whose type is the parent's class or one of its
                    // supertypes. For a Game parent and the child GameTeam, that is the game
                    // field, not team. If one class has several such fields, Java does not fix the
                    // getDeclaredFields order, so which one wins is not defined.
                    if (field.isAnnotationPresent(DbColumn.class) && field.getType().isAssignableFrom(parent.getClass())) {
                        foreignKey = DatabaseUtils.getColumnNameFromField(field);
                        break;
                    }
                }
            }
            // Thrown on every call while the child has no such column, because cursor stays null.
            if (foreignKey == null) {
                throw new DatabaseException(childClass.getName() + " has no column referencing " + parent.getTableName());
            }
            try {
                // Selects all columns of the rows whose foreign key equals the parent's _id,
                // lowest _id first.
                cursor = db.query(DatabaseUtils.getTableName(childClass), null, foreignKey + " = ?",
                        new String[] { String.valueOf(parent.getId()) }, null, null, "_id ASC");
            } catch (Exception e) {
                throw new DatabaseException("Failed to query " + childClass.getName(), e);
            }
        }
        return cursor;
    }

    /**
     * Every navigation method runs the query first if it has not run yet.
     */
    public int getCount() throws DatabaseException {
        return getCursor().getCount();
    }

    public boolean moveToFirst() throws DatabaseException {
        return getCursor().moveToFirst();
    }

    public boolean moveToNext() throws DatabaseException {
        return getCursor().moveToNext();
    }

    public boolean moveToPrevious() throws DatabaseException {
        return getCursor().moveToPrevious();
    }

    public boolean moveToLast() throws DatabaseException {
        return getCursor().moveToLast();
    }

    public boolean moveToPosition(int position) throws DatabaseException {
        return getCursor().moveToPosition(position);
    }

    /**
     * The record at the current position.
     */
    public T getActiveRecord() throws DatabaseException {
        // Builds a fresh record per call from the row at the current position. A new cursor sits
        // before its first row, so call a move method first.
        try {
            T record = childClass.newInstance();
            record.populateFromCursor(db, getCursor());
            return record;
        } catch (InstantiationException e) {
            throw new DatabaseException(e);
        } catch (IllegalAccessException e) {
            throw new DatabaseException(e);
        }
    }
}
