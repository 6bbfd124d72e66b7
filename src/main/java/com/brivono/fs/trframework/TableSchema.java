package com.brivono.fs.trframework;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One implementation per table. The database is the SQLCipher SQLiteDatabase, not
 * android.database.sqlite, so implementations must import that class. getVersion is per table,
 * independent of the versions handed to onUpgrade.
 */
interface TableSchema {

    /**
     * onCreate populates the database for this specific table.
     * 
     * @param database
     *            The database.
     */
    void onCreate(SQLiteDatabase database);

    /**
     * onUpgrade makes the necessary DDL to migrate the storage schema.
     * 
     * @param database
     *            The database.
     * @param oldVersion
     *            Original database version.
     * @param newVersion
     *            Target database version.
     */
    void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    /**
     * onOpen opens the schema.
     * 
     * @param database
     *            The database.
     */
    void onOpen(SQLiteDatabase database);

    /**
     * getTableName gets the table name.
     * 
     * @return The name of the table.
     */
    String getTableName();

    /**
     * getVersion gets the version of the table.
     * 
     * @return The version of the table.
     */
    int getVersion();

    /**
     * getColumns get the collection of columns.
     * 
     * @return The columns.
     */
    Vector<Column> getColumns();
}
