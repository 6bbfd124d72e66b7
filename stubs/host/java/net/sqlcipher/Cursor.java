/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (net.zetetic android-database-sqlcipher), for
 * runs here, where SQLCipher's native library cannot load. The app builds against the real one.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
