/*
 * Maps a field's Java class name to a column type, and each column type to the SQLite storage type
 * that sqliteType returns.
 */
package com.selvevio.android.db;

import java.util.Date;

/**
 * The column types an {@link ActiveRecord} field can have, with their SQLite storage types.
 */
public enum DataType {
    STRING("TEXT"),
    INTEGER("INTEGER"),
    DOUBLE("REAL"),
    FLOAT("REAL"),
    DATE("INTEGER"),
    LONG("INTEGER"),
    SHORT("INTEGER"),
    BOOLEAN("INTEGER"),
    /**
     * The column holds the referenced record's _id, which is what OneToManyCursor compares with
     * the parent's getId.
     */
    FOREIGN_KEY("INTEGER");

    private final String sqliteType;

    DataType(String sqliteType) {
        this.sqliteType = sqliteType;
    }

    public String sqliteType() {
        return sqliteType;
    }

    /**
     * @param javaTypeName the name of a field's class, as Class.getName() gives it
     * @return the column type, or null when the Java type cannot be stored
     */
    public static DataType getTypeForJavaType(String javaTypeName) {
        // Primitive and boxed names map alike, so "int" and "java.lang.Integer" both give INTEGER;
        // a null name throws NullPointerException here, as a switch on a String does.
        switch (javaTypeName) {
            case "java.lang.String":
                return STRING;
            case "java.lang.Integer":
            case "int":
                return INTEGER;
            case "java.lang.Double":
            case "double":
                return DOUBLE;
            case "java.lang.Float":
            case "float":
                return FLOAT;
            case "java.lang.Long":
            case "long":
                return LONG;
            case "java.lang.Short":
            case "short":
                return SHORT;
            case "java.lang.Boolean":
            case "boolean":
                return BOOLEAN;
            default:
                break;
        }
        // Only java.util.Date itself matches; a subclass such as java.sql.Date falls through to
        // the lookup below and, not being a record class, gives null.
        if (Date.class.getName().equals(javaTypeName)) {
            return DATE;
        }
        try {
            // Passing false keeps the lookup from running the class's static initializers.
            Class<?> type = Class.forName(javaTypeName, false, DataType.class.getClassLoader());
            if (ActiveRecord.class.isAssignableFrom(type)) {
                return FOREIGN_KEY;
            }
        } catch (ClassNotFoundException e) {
            // not a class this library can store
        }
        // Reached for names such as "byte", "char" or "java.util.List": forName fails on the first
        // two, and the last is not a record class.
        return null;
    }
}
