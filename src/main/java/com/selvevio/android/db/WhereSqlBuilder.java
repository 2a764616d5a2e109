/*
 * Turns a record's current field values into a where clause. Each column appends its own condition
 * in column-definition order, and the text is built once in the constructor and only read
 * afterwards.
 */
package com.selvevio.android.db;

import java.util.Arrays;
import java.util.List;

/**
 * Builds a where clause that matches a record's column values.
 */
public class WhereSqlBuilder {

    private final String sql;

    /**
     * Every column of the record that holds a value.
     */
    public WhereSqlBuilder(ActiveRecord record) throws DatabaseException {
        StringBuilder builder = new StringBuilder();
        for (ColumnDefinition definition : SelveVioDatabaseHelper.getColumnDefinitions(record)) {
            // Passing false leaves out columns whose field is null.
            definition.appendWhereClauseInstanceValueIntoBuilder(record, builder, false);
        }
        sql = builder.toString();
    }

    /**
     * The named columns, a null value matching IS NULL.
     */
    public WhereSqlBuilder(ActiveRecord record, String... onColumns) throws DatabaseException {
        StringBuilder builder = new StringBuilder();
        // Names are compared with column names exactly. Unknown names are skipped, and an empty
        // list gives an empty clause.
        List<String> names = Arrays.asList(onColumns);
        for (ColumnDefinition definition : SelveVioDatabaseHelper.getColumnDefinitions(record)) {
            if (names.contains(definition.getName())) {
                // Conditions follow the column-definition order, not the order of onColumns.
                definition.appendWhereClauseInstanceValueIntoBuilder(record, builder, true);
            }
        }
        sql = builder.toString();
    }

    public String getSql() {
        return sql;
    }
}
