/*
 * Keeps one process-wide SQLCipher database and maps entity objects to its rows. open creates the
 * subclass by reflection, opens the file writable with a password through the inner OpenHelper,
 * and only then stores it in the static instance; close clears instance before closing the helper.
 * The query helpers make a throwaway entity to learn the table name, then build a fresh entity for
 * each cursor row through readFromCursor. Query helpers log failures and return a default value,
 * while the insert, replace, delete and execute methods have no catch of their own.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The shared SQLCipher database of the framework and its query helpers. open opens it
 * with a password and keeps it in instance; a new database gets a table per entity of
 * getEntities, then handleCreate runs. Upgrades and downgrades both go to handleUpgrade.
 */
abstract class TRDatabaseBase {

    /**
     * Set only after a successful open, so a failed open leaves whatever value was there before.
     */
    static TRDatabaseBase instance;

    /**
     * Application context taken in open, not the caller's own context.
     */
    private Context context;
    private OpenHelper helper;
    private SQLiteDatabase database;

    public abstract String getDatabaseName();

    /**
     * Passed to the helper; a stored version that differs in either direction leads to
     * handleUpgrade.
     */
    public abstract int getDatabaseVersion();

    /**
     * Called by the helper on every open, after any create or upgrade has run.
     */
    public abstract void handleOpen(SQLiteDatabase database);

    public abstract void handleCreate(SQLiteDatabase database);

    public abstract void handleUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    /**
     * Read only when the file is new, to build one table per entity through
     * SqlBuilder.createTableSql.
     */
    public abstract Vector<TrDatabaseEntityBase> getEntities();

    /**
     * Opens (or creates) the database of the given class with the password and makes it the
     * shared instance.
     *
     * @return null on success, otherwise the error.
     */
    static TRError open(Context context, Class<? extends TRDatabaseBase> databaseClass, String password) {
        try {
            // Needs an accessible no-argument constructor; if there is none, the exception is
            // caught below and returned as a database error.
            TRDatabaseBase db = databaseClass.newInstance();
            db.context = context.getApplicationContext();
            // Must run before any SQLCipher call, so it comes before the helper is built.
            SQLiteDatabase.loadLibs(db.context);
            db.helper = db.new OpenHelper(db.context, db.getDatabaseName(), db.getDatabaseVersion());
            // Runs the helper's create, upgrade or open callbacks as needed; a wrong password
            // throws here and ends in the catch.
            db.database = db.helper.getWritableDatabase(password);
            // Published last, so instance never points at a half-opened database.
            instance = db;
            return null;
        } catch (Exception e) {
            Logger.error(TRDatabaseBase.class, "open", e);
            return new TRError(TRFrameworkError.TRFrameworkErrorDatabase, e);
        }
    }

    /**
     * Closes the shared database, if open, and clears instance. The file and its data stay.
     *
     * @return null on success, otherwise the error.
     */
    static TRError close(Context context, Class<? extends TRDatabaseBase> databaseClass) {
        try {
            TRDatabaseBase db = instance;
            // Cleared before closing, so instance is null even when helper.close throws.
            instance = null;
            if (db != null) {
                db.helper.close();
            }
            return null;
        } catch (Exception e) {
            Logger.error(TRDatabaseBase.class, "close", e);
            return new TRError(TRFrameworkError.TRFrameworkErrorDatabase, e);
        }
    }

    SQLiteDatabase getDatabase() {
        return database;
    }

    Context getContext() {
        return context;
    }

    /**
     * Entity types need a no-argument constructor; TRDebugLogV1's package-private one is reachable
     * because both classes share this package.
     */
    private <T> T newEntity(Class<T> entityClass) throws Exception {
        return entityClass.getDeclaredConstructor().newInstance();
    }

    /**
     * The rows of T's table, in order and limited as given; an empty list on error.
     */
    <T> ArrayList<T> queryList(Class<T> entityClass, String where, String[] args, String orderBy, String limit) {
        ArrayList<T> output = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A cast failure for a type that does not implement TrDatabaseEntityBase lands in the
            // catch and gives an empty list.
            String table = ((TrDatabaseEntityBase) newEntity(entityClass)).getTableName();
            // A null column list selects every column; each ? in where is bound from args, and
            // limit takes SQLite LIMIT text such as buildLimitClause returns.
            cursor = database.query(table, null, where, args, null, null, orderBy, limit);
            while (cursor.moveToNext()) {
                // A new object for each row, so the entries in the list never share fields.
                T entity = newEntity(entityClass);
                ((TrDatabaseEntityBase) entity).readFromCursor(cursor);
                output.add(entity);
            }
        } catch (Exception e) {
            // An error part way through the loop keeps the rows already added, so the result may
            // be partial rather than empty.
            handleException("queryList", e);
        } finally {
            // The cursor is null here when the query itself threw.
            closeCursor(cursor);
        }
        return output;
    }

    /**
     * The first matching row, or null.
     */
    <T> T querySingle(Class<T> entityClass, String where, String[] args, String orderBy) {
        // A limit of "1" builds at most one entity; orderBy decides which row comes first.
        ArrayList<T> list = queryList(entityClass, where, args, orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Reads the first column of the first row; defaultValue comes back only when there is no row
     * or the query fails.
     */
    int queryInt(String sql, int defaultValue) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, (String[]) null);
            return cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        } catch (Exception e) {
            handleException("queryInt", e);
            return defaultValue;
        } finally {
            closeCursor(cursor);
        }
    }

    byte[] queryBlob(String sql, byte[] defaultValue) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, (String[]) null);
            return cursor.moveToFirst() ? cursor.getBlob(0) : defaultValue;
        } catch (Exception e) {
            handleException("queryBlob", e);
            return defaultValue;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Same as queryInt, but binds args to the ? placeholders in sql.
     */
    String queryString(String sql, String[] args, String defaultValue) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        } catch (Exception e) {
            handleException("queryString", e);
            return defaultValue;
        } finally {
            closeCursor(cursor);
        }
    }

    <T> long insertEntity(Class<T> entityClass, T entity) {
        // Returns the new row id, or -1 when the insert fails.
        ContentValues values = ((TrDatabaseEntityBase) entity).toContentValues();
        return database.insert(((TrDatabaseEntityBase) entity).getTableName(), null, values);
    }

    /**
     * Inserts the row, or replaces the row with the same primary key or unique columns.
     */
    <T> long replaceEntity(Class<T> entityClass, T entity) {
        ContentValues values = ((TrDatabaseEntityBase) entity).toContentValues();
        // A conflicting row is deleted before the new one is inserted, so any column missing from
        // values gets its default and not the old value.
        return database.replace(((TrDatabaseEntityBase) entity).getTableName(), null, values);
    }

    /**
     * A null where deletes every row; the result is the number of rows removed.
     */
    int deleteRows(String table, String where, String[] args) {
        return database.delete(table, where, args);
    }

    /**
     * An empty or null where counts every row.
     */
    int countRows(String table, String where, String[] args) {
        // table and where are spliced in as text; only the values in args are bound.
        String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s", table);
        if (where != null && where.length() > 0) {
            // For example, table "t" with where "level = ?" gives "SELECT COUNT(*) FROM t WHERE
            // level = ?".
            sql += " WHERE " + where;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            // An error also gives 0, so 0 alone does not tell an empty table from a failure.
            handleException("countRows", e);
            return 0;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Exceptions from execSQL reach the caller.
     */
    void executeSql(String sql) {
        database.execSQL(sql);
    }

    void executeSqlWithArgs(String sql, String[] args) {
        database.execSQL(sql, args);
    }

    void clearTable(String table) {
        database.delete(table, null, (String[]) null);
    }

    /**
     * The LIMIT clause "offset,limit", or null (no limit) when either is negative.
     */
    String buildLimitClause(long offset, long limit) {
        // Offset 20 and limit 10 give "20,10", which SQLite reads as skip 20 and take 10; an
        // offset of -1 gives null, so the query has no limit.
        if (offset < 0 || limit < 0) {
            return null;
        }
        return String.format(Locale.US, "%d,%d", offset, limit);
    }

    void endTransaction(SQLiteDatabase db) {
        // Safe to call from a finally block even when db is null or no transaction was begun.
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Only logs; each caller chooses its own fallback value.
     */
    void handleException(String method, Exception e) {
        Logger.error(getClass(), method, e);
    }

    void logSql(String sql) {
        Logger.debug(getClass(), "logSql", sql);
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * An inner class, so its callbacks can reach the outer abstract methods; they run inside
     * getWritableDatabase in open.
     */
    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All tables exist before handleCreate runs, so handleCreate can fill them.
            for (TrDatabaseEntityBase entity : getEntities()) {
                String sql = SqlBuilder.createTableSql(entity);
                logSql(sql);
                db.execSQL(sql);
            }
            handleCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            handleUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Here oldVersion is greater than newVersion, for example 3 to 2, so handleUpgrade
            // must check which way it is going.
            handleUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            handleOpen(db);
        }
    }
}
