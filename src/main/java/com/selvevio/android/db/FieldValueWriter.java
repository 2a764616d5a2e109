/*
 * Shared read path for column values: the concrete write gets only present, non-NULL columns, and
 * any failure in it reaches the caller as a DatabaseException.
 */
package com.selvevio.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes one column of the cursor's current row into the matching field of a record.
 */
public abstract class FieldValueWriter {

    /**
     * Finds the column in the cursor and writes its value; a NULL column sets the field to null.
     */
    public void write(ActiveRecord record, String columnName, Cursor cursor, SQLiteDatabase db) throws DatabaseException {
        // getColumnIndex gives -1 for a column missing from the query, and that is turned into a
        // DatabaseException here.
        int index = cursor.getColumnIndex(columnName);
        if (index < 0) {
            throw new DatabaseException("Column '" + columnName + "' is not in the cursor.");
        }
        // NULL is handled here for every column type, so subclasses never see a NULL column.
        if (cursor.isNull(index)) {
            record.setColumnToNull(columnName);
            return;
        }
        try {
            write(record, columnName, index, cursor, db);
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Failed to read column '" + columnName + "'", e);
        }
    }

    /**
     * Receives a valid, non-NULL column index. Whatever it throws is wrapped with the column name,
     * unless it is already a DatabaseException.
     */
    public abstract void write(ActiveRecord record, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception;
}
