/*
 * Applies one delete rule to the rows of another record class that point at a record being
 * deleted. getDeleteConstraints builds one Constraint per matching column, and each is applied
 * with the record and an open database.
 */
package com.selvevio.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * A column of another record class that points at a record about to be deleted, and what the
 * delete does to its rows: delete them (each through its own delete, so their constraints run
 * too) or set the column to null.
 */
public class Constraint {

    private final Class<? extends ActiveRecord> type;
    private final String columnName;
    private final boolean cascadeDelete;

    public Constraint(Class<? extends ActiveRecord> type, String columnName, boolean cascadeDelete) {
        this.type = type;
        this.columnName = columnName;
        this.cascadeDelete = cascadeDelete;
    }

    /**
     * Matches rows whose column holds the record's id: for a record with _id 7 and column "game",
     * the filter is "game = ?" with argument "7".
     */
    public void applyConstraint(ActiveRecord record, SQLiteDatabase db) throws DatabaseException {
        String where = columnName + " = ?";
        String[] whereArgs = new String[] { String.valueOf(record.getId()) };
        try {
            if (cascadeDelete) {
                List<ActiveRecord> rows = type.newInstance().query(db, null, where, whereArgs, null, null, null);
                for (ActiveRecord row : rows) {
                    row.delete(db);
                }
            } else {
                ContentValues values = new ContentValues();
                values.putNull(columnName);
                // A single UPDATE covers all matching rows; no row is deleted, so no further
                // constraints run for them.
                db.update(DatabaseUtils.getTableName(type), values, where, whereArgs);
            }
        } catch (DatabaseException e) {
            // A DatabaseException from a nested delete passes through unchanged; only other
            // failures, such as newInstance or SQLite errors, get wrapped.
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Failed to apply the delete constraint on " + type.getName() + "." + columnName, e);
        }
    }
}
