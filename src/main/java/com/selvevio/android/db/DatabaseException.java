/*
 * Checked exception of the record classes, carrying a message and the underlying cause, plus an
 * optional kind.
 */
package com.selvevio.android.db;

/**
 * A failure of the record library, wrapping what SQLite or reflection reported.
 */
public class DatabaseException extends Exception {

    public enum DatabaseExceptionType {
        NATIVE_FOREIGN_KEY_CONSTRAINT_VIOLATION
    }

    /**
     * Set only by the last constructor; it stays null for the others.
     */
    private DatabaseExceptionType type;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }

    public DatabaseException(Throwable cause, DatabaseExceptionType type) {
        super(cause);
        this.type = type;
    }
}
