/*
 * Formats SQLite schema statements as text for create, add column, rename, copy, drop and index,
 * inserting the given table and column names directly into the SQL. addRebuildTableStatements
 * appends a four-statement table rebuild that the caller must run in the order given.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the SQL text of the schema statements.
 */
final class SqlBuilder {

    private SqlBuilder() {
    }

    static String addColumnSql(String table, String column, String type) {
        return String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s %s;", table, column, type);
    }

    static String renameTable(String from, String to) {
        return String.format(Locale.US, "ALTER TABLE %s RENAME TO %s;", from, to);
    }

    /**
     * CREATE TABLE from a map of column name to type, with an optional UNIQUE column list.
     */
    static String createTableFromColumns(String table, Map<String, String> columnTypes, String uniqueColumns) {
        ArrayList<String> columns = new ArrayList<>();
        // Columns follow the map's iteration order: {"id": "TEXT", "n": "INTEGER"} in that order
        // gives "id TEXT, n INTEGER".
        for (Map.Entry<String, String> entry : columnTypes.entrySet()) {
            columns.add(entry.getKey() + " " + entry.getValue());
        }
        return createTable(table, columns, uniqueColumns);
    }

    static String createTableSql(TrDatabaseEntityBase entity) {
        String[] names = entity.getColumnNames();
        String[] types = entity.getColumnTypes();
        ArrayList<String> columns = new ArrayList<>();
        // Names and types pair by index, so the types array must be at least as long as the names
        // array.
        for (int i = 0; i < names.length; i++) {
            columns.add(names[i] + " " + types[i]);
        }
        return createTable(entity.getTableName(), columns, entity.getUniqueColumns());
    }

    private static String createTable(String table, ArrayList<String> columns, String uniqueColumns) {
        if (uniqueColumns != null) {
            // The constraint is added as the last item of the list: columns "x TEXT" with unique
            // "a, b" give "CREATE TABLE t (x TEXT, UNIQUE(a, b));".
            columns.add("UNIQUE(" + uniqueColumns + ")");
        }
        return String.format(Locale.US, "CREATE TABLE %s (%s);", table, StringUtil.join(columns.toArray(new String[0]), ", "));
    }

    static String copyColumns(String from, String to, String[] columns) {
        String list = StringUtil.join(columns, ", ");
        // The same list names the insert columns and the selected ones, so values copy by column
        // name: "INSERT INTO t (a, b) SELECT a, b FROM t_old;".
        return String.format(Locale.US, "INSERT INTO %s (%s) SELECT %s FROM %s;", to, list, list, from);
    }

    static String dropTableSql(String table) {
        return String.format(Locale.US, "DROP TABLE IF EXISTS %s;", table);
    }

    static String createIndexSql(String table, String indexName, String column) {
        return String.format(Locale.US, "CREATE INDEX %s ON %s (%s);", indexName, table, column);
    }

    static String dropIndexSql(String indexName) {
        return String.format(Locale.US, "DROP INDEX IF EXISTS %s;", indexName);
    }

    /**
     * Rebuilds the entity's table to the entity's layout, keeping the values of its columns.
     */
    static void addRebuildTableStatements(ArrayList<String> statements, TrDatabaseEntityBase entity) {
        String table = entity.getTableName();
        String oldTable = table + "_old";
        // The order matters. The rename frees the name (table "lock" becomes "lock_old"), the new
        // layout is created, every entity column must already exist in the old table for the copy,
        // and only then is the old table dropped.
        statements.add(renameTable(table, oldTable));
        statements.add(createTableSql(entity));
        statements.add(copyColumns(oldTable, table, entity.getColumnNames()));
        statements.add(dropTableSql(oldTable));
    }
}
