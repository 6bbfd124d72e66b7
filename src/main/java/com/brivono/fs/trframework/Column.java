package com.brivono.fs.trframework;

/**
 * The columns of a table: names and SQL types, paired by position.
 */
interface Column {

    String[] getColumnNames();

    String[] getColumnTypes();
}
