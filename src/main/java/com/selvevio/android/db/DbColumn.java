/*
 * Runtime retention lets getColumnDefinitions and getDeleteConstraints find the marked fields by
 * reflection. When both cascade flags are set, getDeleteConstraints treats the column as
 * cascadeDelete.
 */
package com.selvevio.android.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of an {@link ActiveRecord} as a column of the record's table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
    boolean primaryKey() default false;

    /**
     * Deleting the referenced record deletes the record holding this foreign key.
     */
    boolean cascadeDelete() default false;

    /**
     * Deleting the referenced record sets this foreign key to null.
     */
    boolean cascadeSetNull() default false;
}
