package com.selvevio.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Represents an object that wraps access to a SQL database in a way which further
 * abstracts storage and retrieval of members. Column data is described with the
 * {@link DbColumn} annotation.
 * </p><p>
 * Subclasses of an active record are required to have non-argument constructors, since
 * instances are created through reflection. Without one, reading records will result in
 * runtime errors.
 * </p>
 *
 */
public abstract class ActiveRecord {
    private static final String TAG = "ActiveRecord";

    /**
     * The Primary Key which points to the current
     * instance in the database.
     * Used as a Foreign Key within other tables
     */
    @DbColumn(primaryKey=true)
    public Long _id;

    /**
     * Cached field value writers keyed by column name, shared by all
     * instances of the same class. Has no impact on the instance
     * of the class.
     */
    private Map<String, FieldValueWriter> myValueWriters;
    /**
     * Caches keyed by the fully qualified class name. Each ActiveRecord subclass builds its writer
     * map once, and every later instance holds the same map object, so writers added through one
     * instance are seen by all of them.
     */
    private static HashMap<String, Map<String, FieldValueWriter>> valueWriters = new HashMap<String, Map<String,FieldValueWriter>>();

    /**
     * Fields holding one-to-many cursors. They are computed once per class name and shared across
     * instances the same way as the writer map.
     */
    private List<Field> myOneToManyCursorFields;
    private static HashMap<String, List<Field>> oneToManyCursorFields = new HashMap<String, List<Field>>();

    /**
     * Records the current state of the ActiveRecord,
     * whether it is lazy loading or not
     */
    private boolean lazy = false;

    /**
     * Default Constructor--creates or reuses the cached per-class data.
     */
    public ActiveRecord() {
        // Set cached field/column value reflections
        String name = this.getClass().getName();
        // The lookup comes before the build. Only the first instance of a class calls
        // getFieldValueWriters(), so an override of it is consulted once per class, and its result
        // is shared from then on.
        myValueWriters = valueWriters.get(name);

        if (myValueWriters == null) {
            myValueWriters = getFieldValueWriters();
            valueWriters.put(name, myValueWriters);
        }

        // Setup and instantiate Fields which reference one-to-many relationships
        myOneToManyCursorFields = oneToManyCursorFields.get(name);
        if (myOneToManyCursorFields == null) {
            // Computed from the first instance constructed. getClass() gives the runtime subclass,
            // so fields declared by subclasses are included.
            myOneToManyCursorFields = DatabaseUtils.getOneToManyCursorFields(this);
            oneToManyCursorFields.put(name, myOneToManyCursorFields);
        }
    }

    /**
     * Derived from the runtime class, so each subclass maps to its own table.
     */
    public final String getTableName() {
        return DatabaseUtils.getTableName(this.getClass());
    }

    public Long getId() {
        return _id;
    }

    /**
     * Check lazy-loading status. The <code>ActiveRecord</code> will know if it has been
     * instantiated with only the id value as a lazy value, or if it has been retrieved
     * with all of its values defined.
     * @return True if lazy loaded, false otherwise
     * @see ActiveRecord#refreshIfLazy(SQLiteDatabase)
     */
    public boolean isLazy() {
        // Set to true only by the FOREIGN_KEY reader or setLazy. Cleared by refresh.
        return lazy;
    }

    /**
     * Sets the lazy state of the calling <code>ActiveRecord</code> <p>
     * Meant for internal use only so we don't have any module performing an invalid state
     *
     * @param isLazy
     * @exclude
     */
    protected void setLazy(boolean isLazy) {
        this.lazy = isLazy;
    }

    /**
     * Inserts if this has no ID. Else, will call upate using <code>ContentValues</code>
     * @param db
     */
    public Long save(SQLiteDatabase db) throws DatabaseException {
        ContentValues contentValues = buildContentValues();

        // A null _id means the record has never been saved. SQLiteDatabase.insert returns the new
        // row id, or -1 on error. A failed insert throws and leaves _id null, so the next save
        // inserts again.
        if (this._id == null) {
            long newId = db.insert(getTableName(), null, contentValues);
            if (newId == -1) {
                throw new DatabaseException("Failed to insert a row into table '" + getTableName() + "'");
            }
            _id = newId;
        } else {
            // The affected-row count is not checked. Updating an id with no matching row writes
            // nothing and still returns _id.
            db.update(getTableName(), contentValues, "_id = "+_id, null);
        }

        return _id;
    }

    /**
     * <p>
     * Saves the ActiveRecord to the database based on <code>_id</code>, <b>OR</b> the values
     * passed as a <code>String</code>. It can be  used to perform an update by values instead of by ID.
     * This is used either when an instance with an ID is being modified instead of saved, or when
     * an instance which is being saved is checked to exist based on certain column values.
     * </p>
     * 
     * @param db The database used to perform interactions with the database
     * @param onColumns Names of columns to check for having values matching current instance
     * @return Long ID value of the object for use of setting the "_id" Field of the instance when saved
     * @throws DatabaseException Thrown if more than one entry is found within the Database based on onColumns
     */
    public Long updateOrSave(SQLiteDatabase db, String... onColumns) throws DatabaseException {
        // A match is only looked up when there is no id yet. An instance that already has an _id
        // is saved by that id, and onColumns are ignored.
        if (_id == null) {
            // Matching uses this instance's current values for onColumns. With zero matches _id
            // stays null, and save inserts a new row.
            List<ActiveRecord> currentEntries = selectAllOnColumns(db, onColumns);
            // With several matches the call fails instead of updating an arbitrary one of them.
            if (currentEntries.size() > 1) {
                throw new DatabaseException("More than one record was found attempting to update based on an instance");
            } else if (currentEntries.size() == 1) {
                ActiveRecord existingEntry = currentEntries.get(0);
                _id = existingEntry.getId();
            }
        }

        return save(db);
    }

    /**
     * Refresh current instance from database
     * @return True if the Instance was found, false if not
     * @throws DatabaseException if an Exception Occured
     */
    public boolean refresh(SQLiteDatabase db) throws DatabaseException {
        // lazy is cleared before the query. It stays false even when no row is found, and in that
        // case the fields keep their old values.
        this.lazy = false;
        // Null columns select every column, so populateFromCursor receives the full row.
        Cursor cursor = db.query(getTableName(), null, "_id = " + _id, null, null, null, null);
        try {
            // Only the first row is read. _id is the primary key, so at most one row matches.
            boolean result = cursor.moveToNext();
            if (result) {
                this.populateFromCursor(db, cursor);
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Refreshes the current instance from the database if that instance is lazy.
     * @param db Used to connect to the database and refresh the ActiveRecord
     * @return True if the refresh occured, fale if not
     * @throws DatabaseException
     */
    public boolean refreshIfLazy(SQLiteDatabase db) throws DatabaseException {
        boolean result = false;
        if (this.lazy) {
            result = refresh(db);
        }
        return result;
    }

    /**
     * Deletes an item based on <code>_id</code> primary key
     * @param db The database to save
     * @return True if the delete was successful, false otherwise
     * @throws DatabaseException
     */
    public boolean delete(SQLiteDatabase db) throws DatabaseException {
        boolean result;

        // The id check, the constraints and the delete share one transaction. If any of them
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back the constraint
        // actions already applied.
        db.beginTransaction();
        try {
            // Thrown inside the try, so endTransaction in finally still runs.
            if(getId() == null) {
                throw new DatabaseException("Record does not have an _id, meaning it is not in the database.");
            }

            // Constraints run before the row is deleted, while this record and its _id are still
            // intact.
            List<Constraint> constraints = SelveVioDatabaseHelper.getDeleteConstraints(this);
            if(constraints != null) {
                for (Constraint constraint : constraints) {
                    constraint.applyConstraint(this, db);
                }
            }

            int rowsDeleted;
            try {
                // Any failure of the native delete is reported as a foreign key violation,
                // whatever its actual cause.
                rowsDeleted = db.delete(getTableName(), "_id = " + getId(), null);
            } catch (Exception e) {
                // Native delete failures are reported as foreign key constraint violations
                throw new DatabaseException(e, DatabaseException.DatabaseExceptionType.NATIVE_FOREIGN_KEY_CONSTRAINT_VIOLATION);
            }

            // When zero rows are deleted the result is false and _id is kept. The transaction
            // still commits, so the constraint actions persist.
            result = rowsDeleted > 0;
            if (result) {
                // With _id cleared, a later save inserts a new row.
                _id = null;
                if(rowsDeleted > 1) {
                    Log.w(TAG, "Expected one row in table '" + getTableName() + "' to be deleted, but was " + rowsDeleted);
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Select an ActiveRecord based on ID value
     *
     * @param id of item to find within its stored table
     * @param db to interact with
     * @return The specified ActiveRecord. If nothing was found, null will be returned
     * @throws DatabaseException
     */
    public <T extends ActiveRecord> T byId(SQLiteDatabase db, Long id) throws DatabaseException {
        // id must not be null, since toString() on null throws NullPointerException.
        String where = "_id = " + id.toString();

        List<T> results = selectWhere(db, where);
        T result = null;
        // No match gives null. Because _id is the primary key, at most one row is expected.
        if(results.size() > 0) {
            result = results.get(0);
        }

        return result;
    }

    /**
     * Selects all ActiveRecords of the same type as this instance
     * @param db
     * @return A list of ActiveRecords of the same type as the calling Record
     * @throws DatabaseException
     */
    public <T extends ActiveRecord> List<T> selectAll(SQLiteDatabase db) throws DatabaseException {
        WhereSqlBuilder whereSqlBuilder = new WhereSqlBuilder(this);
        String whereStatement = whereSqlBuilder.getSql();

        return selectWhere(db, whereStatement);
    }

    /**
     * <p>
     * Selection of <code>ActiveRecord</code> instances based on column equivalence. For example, if onColumns
     * consisted of "first_name" and "last_name", then this would execute a query constraining only the
     * first_name and last_name fields by the values of the calling instance, and returning all instances
     * which match those criteria.
     * </p>
     *
     * @param db The database used
     * @param onColumns Names of columns to constrain by as <code>String</code>'s
     * @return A list of matching <code>ActiveRecord</code>s
     */
    public <T extends ActiveRecord> List<T> selectAllOnColumns(SQLiteDatabase db, String... onColumns) throws DatabaseException {
        WhereSqlBuilder whereSqlBuilder = new WhereSqlBuilder(this, onColumns);
        String whereStatement = whereSqlBuilder.getSql();

        return selectWhere(db, whereStatement);
    }

    /**
     * Selects the ActiveRecord records same type as this instance which match the where condition
     * @param db
     * @param whereStatement The where statement to use for the query
     * @return The list of ActiveRecords which match the query
     * @throws DatabaseException
     */
    public <T extends ActiveRecord> List<T> selectWhere(SQLiteDatabase db, String whereStatement) throws DatabaseException {
        return query(db, null, whereStatement, null, null, null, null);
    }

    /**
     * Select from the ActiveRecord using the same type as this instance
     * @param db
     * @param columns
     * @param where
     * @param whereArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @return The list of ActiveRecords which match the query
     * @throws DatabaseException
     */
    @SuppressWarnings("unchecked")
    public <T extends ActiveRecord> List<T> query(SQLiteDatabase db, String[] columns, String where, String[] whereArgs, String groupBy, String having, String orderBy) throws DatabaseException {
        // The runtime class of this instance picks both the table and the class of each result
        // object. The cast to T is unchecked, so the caller's T must match this class.
        Cursor cursor = db.query(getTableName(), columns, where, whereArgs, groupBy, having, orderBy);

        List<T> result = new ArrayList<T>();
        try {
            while(cursor.moveToNext()) {
                try {
                    // Requires a public no-argument constructor. Reflection failures are rethrown as
                    // RuntimeException, not as DatabaseException.
                    ActiveRecord newInstance = this.getClass().newInstance();
                    newInstance.populateFromCursor(db, cursor);
                    result.add((T) newInstance);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            // The cursor is closed once every row has been read, or when reading a row throws.
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    public int countWhere(SQLiteDatabase db, String whereStatement) {
        int result = 0;

        // whereStatement is appended verbatim after WHERE, so it must be a complete SQL condition.
        // COUNT(_id) does not count rows whose _id is NULL.
        Cursor cursor = db.rawQuery("SELECT COUNT(_id) FROM " + getTableName() + " WHERE " + whereStatement, null);

        // COUNT returns a single row. The default of 0 applies only if the cursor is empty.
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();

        return result;
    }

    /**
     * Sets the value of a field of the the ActiveRecord to null
     * @param columnName The name retrieved by calling <code>getName()</code> on the column
     * @throws DatabaseException Thrown if an exception occurs during the modification or retrieval
     *      of data
     */
    public void setColumnToNull(String columnName) throws DatabaseException {
        Field field;
        try {
            // Any failure is wrapped in DatabaseException, including setting null on a primitive
            // field.
            field = DatabaseUtils.getFieldQuietly(this, columnName);
            field.set(this, null);
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * <p>
     * Used internally to fill the fields of this <code>ActiveRecord</code> from the current row
     * of the cursor, then sets up its one-to-many relationships.
     * </p>
     *
     * @param db The database to read from
     * @param cursor A {@link Cursor cursor} positioned on the row to read
     * @exclude
     */
    void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        String[] columnNames = cursor.getColumnNames();
        // Only the columns present in the cursor are written. A narrower projection leaves the
        // other fields at their current values.
        for (String columnName : columnNames) {
            // get the field value writer
            FieldValueWriter fieldValueWriter = myValueWriters.get(columnName);
            // Writers are created on first use and stored in the map shared by the class. The
            // reflection lookup therefore happens once per class and column.
            if(fieldValueWriter == null) {
                // No cached writer for this column yet
                Field field = DatabaseUtils.getFieldQuietly(this, columnName);

                fieldValueWriter = getFieldValueWriter(field);

                myValueWriters.put(columnName, fieldValueWriter);
            }

            // we can now use FieldValueWriter to write value
            fieldValueWriter.write(this, columnName, cursor, db);
        }

        // Runs after the columns are written, and on every populate, so each read installs fresh
        // OneToManyCursor objects.
        handleOneToManyRelationships(db);
    }

    /**
     * Provides the initial mapping of column names to their <code>FieldValueWriter</code>s.
     * @return An empty map by default; writers are added as columns are read.
     * @exclude
     */
    protected Map<String, FieldValueWriter> getFieldValueWriters() {
        // The constructor caches this map per class, and populateFromCursor adds entries to it
        // later. An override must therefore return a mutable map.
        return new HashMap<String, FieldValueWriter>();
    }

    /**
     * Retrieves the desired <code>FieldValueWriter</code> for retrieving the specified field (Which should be a column)
     *
     * @param field Desired column to retrieve value for
     * @return the corresponding {@link FieldValueWriter FieldValueWriter} that sets the field, or null
     *      if the field type is not supported
     * @exclude
     */
    ReflectionFieldValueWriter getFieldValueWriter(final Field field) {

        ReflectionFieldValueWriter result = null;

        String fieldType = field.getType().getName();
        // The Java type name selects the writer. Types with no case below give a null result.
        DataType dataType = DataType.getTypeForJavaType(fieldType);

        switch (dataType) {
            case STRING:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        String value = cursor.getString(index);
                        field.set(record, value);
                    }
                };
                break;
            case INTEGER:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        Integer value = cursor.getInt(index);
                        field.set( record, value);
                    }
                };
                break;
            case DOUBLE:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        Double value = cursor.getDouble(index);
                        field.set(record, value);
                    }
                };
                break;
            case FLOAT:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        Float value = cursor.getFloat(index);
                        field.set(record, value);
                    }
                };
                break;
            case DATE:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        Long value = cursor.getLong(index);
                        // Dates are read as epoch milliseconds, matching the getTime() value that
                        // ColumnDefinition writes. For example, 1000 reads back as new Date(1000).
                        Date date = new Date(value);
                        field.set(record, date);
                    }
                };
                break;
            case LONG:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        Long value = cursor.getLong(index);
                        field.set(record, value);
                    }
                };
                break;
            case SHORT:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        Short value = cursor.getShort(index);
                        field.set(record, value);
                    }
                };
                break;
            case BOOLEAN:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        // Any stored value other than 1 reads back as FALSE.
                        if(cursor.getInt(index) == 1) {
                            field.set(record, Boolean.TRUE);

                        } else {
                            field.set(record, Boolean.FALSE);
                        }
                    }
                };
                break;
            case FOREIGN_KEY:
                result = new ReflectionFieldValueWriter(field) {
                    @Override
                    public void write(ActiveRecord record, String columnName, int index, Cursor cursor,
                                      SQLiteDatabase db) throws Exception {
                        // Only the referenced id comes from this row. The referenced record is
                        // either marked lazy or loaded with a further query for every row read.
                        Long foreignId = cursor.getLong(index);
                        Class<?> foreignClass = field.getType();

                        // We are guaranteed at this point that the object is an ActiveRecord
                        @SuppressWarnings("unchecked")
                        ActiveRecord newInstance = (ActiveRecord) foreignClass.newInstance();
                        // Set directly because _id and lazy belong to the outer class. The id is
                        // needed before refresh can run.
                        newInstance._id = foreignId;

                        // When loaded eagerly and the referenced row is missing, refresh returns
                        // false. The object keeps only its id and is not lazy.
                        if (DatabaseUtils.shouldBeLazyLoaded(field)) {
                            newInstance.lazy = true;
                        } else {
                            // Completely load the object and set the field using it
                            newInstance.refresh(db);
                        }

                        field.set(record, newInstance);
                    }
                };
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Everytime the one-to-many cursor is read, this is called which creates the necessary
     * new OneToManyCursor
     * @param db
     * @throws DatabaseException
     */
    private void handleOneToManyRelationships(SQLiteDatabase db) throws DatabaseException {
        // Every one-to-many field is overwritten each time the record is populated, and each new
        // cursor is bound to this record.
        for (Field field : myOneToManyCursorFields) {
            OneToManyCursor<ActiveRecord> newCursor = new OneToManyCursor<ActiveRecord>(db, field, this);
            try {
                field.set(this, newCursor);
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to set up OneToManyCursor for field: " + field.getName(), e);
            }
        }
    }

    /**
     * Builds content values based on the Annotation's fields which mark them
     * @return The ContentValues to save to the database
     */
    ContentValues buildContentValues() throws DatabaseException {
        ContentValues result = new ContentValues();
        // Unsupported column types contribute no value, so they are left out of the insert or
        // update.
        List<ColumnDefinition> definitions = SelveVioDatabaseHelper.getColumnDefinitions(this);
        for (ColumnDefinition definition : definitions) {
            definition.insertInstanceValueIntoContentValues(this, result);
        }

        return result;
    }

    /**
     * Called when the ActiveRecord's table is created
     * @param db
     */
    public void onCreate(SQLiteDatabase db){
        CreateTableSqlBuilder sqlBuilder = new CreateTableSqlBuilder(this);

        db.execSQL(sqlBuilder.getSql());
    }

    /**
     * Called when a database is upgraded
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	/*
	 * Intentionally implemented if it needs to be overridden (Implementation not necessary when overriding)
	 */
    }

    /**                                             
     * An abstract implementation for extensions
     * @exclude                              
     */
    private abstract class ReflectionFieldValueWriter extends FieldValueWriter {
        /**
         * The field which will be written to
         */
        Field field;

        /**
         * Used to create a new ReflectionFieldValueWriter
         * @param field
         */
        public ReflectionFieldValueWriter(Field field) {
            this.field = field;
        }
    }
}
