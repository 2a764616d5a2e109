/*
 * Turns a record's cached column definitions into one CREATE TABLE statement for its table.
 */
package com.selvevio.android.db;

import java.util.List;

/**
 * Builds the CREATE TABLE statement of a record class from its columns.
 */
public class CreateTableSqlBuilder {

    private final ActiveRecord record;

    public CreateTableSqlBuilder(ActiveRecord record) {
        this.record = record;
    }

    public String getSql() {
        List<ColumnDefinition> definitions = SelveVioDatabaseHelper.getColumnDefinitions(record);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(record.getTableName()).append(" (");
        boolean first = true;
        for (ColumnDefinition definition : definitions) {
            // Definitions without a type are left out of the column list. The first flag keeps the
            // comma off the front, so columns _id and name give "CREATE TABLE Team (" followed by
            // both fragments joined by ", ".
            if (definition.getType() != null) {
                if (!first) {
                    sql.append(", ");
                }
                definition.appendCreateStatementFragment(sql);
                first = false;
            }
        }
        // Foreign key fragments come after every column, where SQL places table constraints. No
        // separator is added here, and this loop also visits the typeless definitions.
        for (ColumnDefinition definition : definitions) {
            definition.appendForeignKeyConstraintFragment(sql);
        }
        return sql.append(")").toString();
    }
}
