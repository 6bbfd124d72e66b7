/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (net.zetetic
 * android-database-sqlcipher), for runs here, where SQLCipher's native library cannot load. The
 * app builds against the real one. Only the members the lock framework calls; each hands the call
 * on to android.database.sqlite (Robolectric's SQLite). The file is not encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

public class SQLiteDatabase {

    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; there is none to load. */
    public static void loadLibs(Context context) {
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy, String limit) {
        return new StandInCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new StandInCursor(db.rawQuery(sql, selectionArgs));
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }

    private static final class StandInCursor extends android.database.CursorWrapper implements net.sqlcipher.Cursor {
        StandInCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
