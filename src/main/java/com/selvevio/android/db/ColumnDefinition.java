package com.selvevio.android.db;

import android.content.ContentValues;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Houses the name, data type and constraints of the column information
 */
public class ColumnDefinition implements Comparable<ColumnDefinition> {

    private static final String TAG = "ColumnDefinition";
    private String name;
    private DataType type;
    private String foreignTableName;
    private boolean isPrimaryKey = false;

    /**
     * name is the SQL column used in ContentValues, DDL and where clauses. fieldName is the Java
     * member read by reflection.
     */
    private String fieldName;
    
    private boolean cascadeDelete = false;
    private boolean cascadeSetNull = false;
    
    
    /**
     * Used internally to create an empty ColumnDefinition prior to populating with
     * set methods.
     */
    ColumnDefinition() {
		// Needs to be package accessibility
    }
    
    public ColumnDefinition(DbColumn dbColumn, Field field) {
    	initialize(dbColumn, field);
    }

    ColumnDefinition(Field field) {
        // Validate the field has a DbColumn annotation and save data
    	DbColumn dbColumn = field.getAnnotation(DbColumn.class);
        // Fields without a DbColumn annotation are rejected here. The public constructor takes the
        // annotation from its caller instead.
        if(dbColumn == null) {
            throw new IllegalArgumentException("The specified field must have a DbColumn annotation.");
        }  
    	initialize(dbColumn, field);
    }
    
    public boolean isPrimaryKey() {
        return this.isPrimaryKey;
    }

    private void initialize(DbColumn dbColumn, Field field) {
        this.fieldName = field.getName();
        this.name = DatabaseUtils.getColumnNameFromField(field);
        String typeStr = field.getType().getName();
        this.type = DataType.getTypeForJavaType(typeStr);            
        // foreignTableName is set only for FOREIGN_KEY columns. appendForeignKeyConstraintFragment
        // emits nothing when it is null.
        if(this.type == DataType.FOREIGN_KEY) {
            this.foreignTableName = getForeignKeyTableName(field);
        }
        this.isPrimaryKey = dbColumn.primaryKey();
        this.cascadeDelete = dbColumn.cascadeDelete();
        this.cascadeSetNull = dbColumn.cascadeSetNull();
    }

    private String getForeignKeyTableName(Field field) {
        Class type = field.getType();
        String result;
        try {
            // A lookup failure becomes IllegalArgumentException naming the field, and construction
            // of this definition fails.
            result = DatabaseUtils.getTableName(type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to get table name for foreign key field: " + field.getName(), e);
        }
        return result;
    }

    boolean isActiveRecord(Class referenceClass) {
        // True for ActiveRecord itself and for any subclass of it.
        boolean result = ActiveRecord.class.isAssignableFrom(referenceClass);
        if(result == false) {
            Class superClass = referenceClass.getSuperclass();
            if(superClass != null) {
                result = isActiveRecord(superClass);
            }
        }

        return result;
    }
    
    /**
     * Retrieves values for the column definition from the ActiveRecord 
     * specified, and inserts them into the ContentValues that were passed in.
     *
     * @param activeRecord
     * @param contentValues
     */
	public void insertInstanceValueIntoContentValues(ActiveRecord activeRecord, ContentValues contentValues) throws DatabaseException {
		
		// Null field values are put as explicit nulls, so saving overwrites a stored value with
		// NULL.
		try {
			switch(type) {
				case INTEGER: {
					Integer value = (Integer)DatabaseUtils.getObject(activeRecord, this.fieldName);
					contentValues.put(this.name, value);
					break;
				}
				case DOUBLE: {
					Double value = (Double)DatabaseUtils.getObject(activeRecord, this.fieldName);
					contentValues.put(this.name, value);
					break;
				}
				case DATE: {
					Date date = (Date)DatabaseUtils.getObject(activeRecord, this.fieldName);

                    // Stored as epoch milliseconds. For example, new Date(1000) is stored as 1000.
                    if(date != null) {
                        Long value = date.getTime();
                        contentValues.put(this.name, value);
                    } else {
                        // Handle nullished dates
                        contentValues.put(this.name, (Long) null);
                    }

					break;
				}
				case LONG: {
					Long value = (Long)DatabaseUtils.getObject(activeRecord, this.fieldName);
					contentValues.put(this.name, value);
					break;
				}
				case SHORT: {
					Short value = (Short)DatabaseUtils.getObject(activeRecord, this.fieldName);
					contentValues.put(this.name, value);
					break;
				}
				case FLOAT: {
					Float value = (Float)DatabaseUtils.getObject(activeRecord, this.fieldName);
					contentValues.put(this.name, value);
					break;
				}
				case STRING: {
					String value = (String)DatabaseUtils.getObject(activeRecord, this.fieldName);
					contentValues.put(this.name, value);
					break;
				}
				case BOOLEAN: {
					Boolean value = (Boolean)DatabaseUtils.getObject(activeRecord, this.fieldName);
					contentValues.put(this.name, value);
					break;
				}
				case FOREIGN_KEY: {
					ActiveRecord foreignRecord = (ActiveRecord)DatabaseUtils.getObject(activeRecord, this.fieldName);
                    // A referenced record that has no _id yet also stores NULL. It must be saved
                    // before this one for the link to persist.
                    if(foreignRecord != null) {
                        Long foreignId = foreignRecord.getId();
                        contentValues.put(this.name, foreignId);
                    } else {
                        contentValues.put(this.name, (Long) null);
                    }

					break;
				}
				default:
					// Unsupported field type--skip
					break;
			}
		} catch (IllegalAccessException iae) {
			throw new DatabaseException("DbColumn fields must be publicly accessible.", iae);
		} catch (NullPointerException e) {
            // A NullPointerException, such as one from a null type in the switch, drops this
            // column instead of failing the whole save.
            Log.i(TAG, "Value not found for field " + fieldName);
        }
	}
	
	/**
	 * Appends where clause components which where conditions based on this column
	 * definition and the values set for those columns on the active record passed in.
	 *
	 * If the column value is null and substitute nulls is true, then a where expression will be built
	 * for the "IS NULL" operator.
	 *
	 * @param activeRecord
	 * @param whereStatementBuilder
	 * @param substitutNulls
	 * @throws DatabaseException
	 *     This exception is thrown if the field of the record is not accessible
	 */
	public void appendWhereClauseInstanceValueIntoBuilder(ActiveRecord activeRecord, StringBuilder whereStatementBuilder, boolean substitutNulls) throws DatabaseException {

		try {
			switch(type) {
				case INTEGER:
				case DOUBLE:
				case LONG:
				case SHORT:
				case FLOAT: {
					appendNonStringWhereClause(activeRecord, whereStatementBuilder, substitutNulls);
					break;
				}
				case DATE: {
					String value = null;
					Date date = (Date)DatabaseUtils.getObject(activeRecord, this.fieldName);

					// Uses the same millisecond encoding as storage, so a Date equal to the saved
					// one matches the row.
					if (date != null) {
						Long valueLong = date.getTime();
						value = valueLong.toString();
					}

					appendNonStringWhereClause(whereStatementBuilder, substitutNulls, value);
					break;
				}

				case STRING: {
					appendStringWhereClause(activeRecord, whereStatementBuilder, substitutNulls);
					break;
				}
				case BOOLEAN: {
                    appendBooleanWhereClause(activeRecord, whereStatementBuilder, substitutNulls);
					break;
				}
				case FOREIGN_KEY: {
                    String value = null;
					ActiveRecord foreignRecord = (ActiveRecord)DatabaseUtils.getObject(activeRecord, this.fieldName);
					// A referenced record without an id is treated like a null reference. It
					// becomes IS NULL when substituting, and otherwise adds no condition.
					if(foreignRecord != null) {
						Long foreignId = foreignRecord.getId();
                        if(foreignId != null) {
                            value = foreignId.toString();
                        }
					}

                    appendNonStringWhereClause(whereStatementBuilder, substitutNulls, value);
					break;
				}
				default:
					// Unsupported field type--skip
					break;
			}
		} catch (IllegalAccessException iae) {
			throw new DatabaseException("DbColumn fields must be publicly accessible.", iae);
		} catch (NullPointerException e) {
            Log.i(TAG, "Value not found for field " + fieldName);
        }
	}

    /**
     * <p>
     * Appends a where clause based on the field value of the calling column definition and
     * its current value stored within activeRecord. The <code>String</code> value is SQL-escaped
     * before it is appended, preceded by " AND " if the builder already has content.
     * </p><p>
     * If the value is <code>null</code> and substituteNulls is true, an "IS NULL" condition is appended
     * instead.
     * </p>
     * @param activeRecord
     * @param whereStatementBuilder
     * @param substituteNulls
     * @throws IllegalAccessException
     * @throws NullPointerException
     */
    void appendStringWhereClause(ActiveRecord activeRecord, StringBuilder whereStatementBuilder, boolean substituteNulls) throws IllegalAccessException {
        String strValue = (String)DatabaseUtils.getObject(activeRecord, this.fieldName);
        if(strValue != null) {
            // Quotes the value and doubles embedded single quotes. For example, O'Neil becomes
            // 'O''Neil'.
            strValue = android.database.DatabaseUtils.sqlEscapeString(strValue);
            appendAndStatementIfHasContent(whereStatementBuilder);
            whereStatementBuilder.append(this.name).append(" = ").append(strValue);
        } else if(substituteNulls) {
            appendAndStatementIfHasContent(whereStatementBuilder);
            whereStatementBuilder.append(this.name).append(" IS NULL");
        }
    }

    /**
     * <p>
     * Used for appending where clause components which are non-<code>String</code> based upon the
     * value of <code>callingRecord</code> for the column represented by the <code>ColumnDefinition</code>.
     * It translates the value of the specified field defined by the {@link ColumnDefinition}'s field,
     * and finds that value within the specified <code>ActiveRecord</code>.
     * </p><p>
     * If the value for the <code>callingRecord</code> is <code>null</code> and substituteNulls is true,
     * then "IS NULL" will be appended for the column name. Otherwise nothing is appended for a
     * <code>null</code> value.
     * </p>
     * @param callingRecord ActiveRecord to get value to build we clause for
     * @param substituteNulls If true, the where clause will be built using "IS NULL" for a null value
     * @throws IllegalAccessException Invalid access to the records fields
     */
    void appendNonStringWhereClause(ActiveRecord callingRecord, StringBuilder whereBuilder, boolean substituteNulls) throws IllegalAccessException {

        // We can just use the object value.
        Object value = DatabaseUtils.getObject(callingRecord, this.fieldName);
        String valueAsString = null;

        if(value != null) {
            valueAsString = value.toString();
        }

        appendNonStringWhereClause(whereBuilder, substituteNulls, valueAsString);
    }

    /**
     * Non-boolean, Non-string value based where clause appending based on the String representation
     * of the column value within an ActiveRecord.
     *
     * @param whereBuilder
     * @param substituteNulls
     * @param valueAsString
     */
    private void appendNonStringWhereClause(StringBuilder whereBuilder, boolean substituteNulls, String valueAsString) {
        // The value is appended unquoted. A null with substituteNulls false adds nothing, so this
        // column does not constrain the query.
        if(valueAsString != null) {
            appendAndStatementIfHasContent(whereBuilder);
            whereBuilder.append(this.name).append(" = ").append(valueAsString);
        } else if(substituteNulls) {
            appendAndStatementIfHasContent(whereBuilder);
            whereBuilder.append(this.name).append(" IS NULL");
        }
    }

    /**
     * Special case for Boolean field--transforms from boolean to string representation of 1 or 0
     * then invokes the non-string based where clause application method.
     *
     * @param callingRecord record to get boolean values from
     * @param whereBuilder
     * @param substituteNulls
     * @throws IllegalAccessException Invalid access to the records fields
     */
    @SuppressWarnings("boxing")
    void appendBooleanWhereClause(ActiveRecord callingRecord, StringBuilder whereBuilder, boolean substituteNulls) throws IllegalAccessException {

        // We can just use the object value.
        Boolean value = (Boolean)DatabaseUtils.getObject(callingRecord, this.fieldName);
        String valueAsString = null;

        if(value != null) {
            // TRUE becomes 1 and everything else becomes 0, matching the reader, which treats only
            // 1 as true.
            if(value == Boolean.TRUE) {
                valueAsString = "1";
            } else {
                valueAsString = "0";
            }
        }

        appendNonStringWhereClause(whereBuilder, substituteNulls, valueAsString);
    }

    void appendAndStatementIfHasContent(StringBuilder whereStatementBuilder) {
        // Only separates conditions, so the first one gets no leading AND. For example, "a = 1"
        // followed by "b IS NULL" yields "a = 1 AND b IS NULL".
        if(whereStatementBuilder.length() > 0) {
            whereStatementBuilder.append(" AND ");
        }
    }

    public StringBuilder appendCreateStatementFragment(StringBuilder sbSql) {
		String colName = getName();
		DataType colType = getType();

		// The fragment is skipped when the name or type is missing. The caller supplies the
		// separators between columns.
		if ((colName != null) && (colType != null)) {
			sbSql.append(colName).append(" ").append(colType.sqliteType());
			if(isPrimaryKey) {
				sbSql.append(" PRIMARY KEY");
			}
		}
		
		return sbSql;
	}

    public StringBuilder appendForeignKeyConstraintFragment(StringBuilder sbSql) {

    	// The fragment starts with a comma so it can follow the column list. cascadeDelete wins if
    	// both flags are set, as in ", FOREIGN KEY(x) REFERENCES t(_id) ON DELETE CASCADE".
    	if(SelveVioDatabaseHelper.supportsForeignKeyConstraints() == true) {
	        if(foreignTableName != null && name != null) {
	            sbSql.append(", FOREIGN KEY(").append(this.getName()).append(") REFERENCES ").append(this.foreignTableName).append("(_id)");
	        	if(cascadeDelete == true) {
	        		sbSql.append(" ON DELETE CASCADE");
	        	} else if(cascadeSetNull == true){
	        		sbSql.append(" ON DELETE SET NULL");
	        	}
	        }
       	}
        return sbSql;
    }

    public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	@Override
	public int compareTo(ColumnDefinition other) {
		// Ordered by column name. Both names must be non-null.
		return this.name.compareTo(other.getName());
	}
	
	/**
	 * These setters fill definitions made by the no-argument constructor. fieldName and the
	 * cascade flags have no setters and stay at their defaults.
	 */
	void setName(String name) {
		this.name = name;
	}

	void setType(DataType type) {
		this.type = type;
	}
	
	void setForeignTableName(String foreignTableName) {
		this.foreignTableName = foreignTableName;
	}
	
	void setPrimaryKey(boolean isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}
}
