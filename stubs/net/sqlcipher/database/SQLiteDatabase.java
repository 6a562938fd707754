/*
 * Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher), whose native
 * library loads only on Android. It hands every call on to the framework's
 * android.database.sqlite. There is no encryption: a passphrase only keys the file (its hash is
 * kept in the header's application_id), so that opening a keyed file with another passphrase fails
 * as SQLCipher does.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String password) {
        this.db = db;
        key(password);
    }

    /**
     * Does nothing in this stub, unlike SQLCipher, which loads its native libraries in this call.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Adds CREATE_IF_NECESSARY to any flags passed and ignores the factory, so a missing file is
     * created even without that flag, unlike SQLCipher.
     */
    public static SQLiteDatabase openDatabase(String path, String password, Object factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                flags | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY), password);
    }

    public static SQLiteDatabase openDatabase(String path, byte[] password, Object factory, int flags, Object hook, Object errorHandler) {
        return openDatabase(path, new String(password), factory, flags);
    }

    private void key(String password) {
        int key = password == null || password.isEmpty() ? 0 : password.hashCode() | 1;
        long stored;
        try (Cursor cursor = db.rawQuery("PRAGMA application_id", null)) {
            cursor.moveToFirst();
            stored = cursor.getLong(0);
        }
        if (stored == 0 && key != 0 && !db.isReadOnly()) {
            db.execSQL("PRAGMA application_id = " + key);
        } else if (stored != key) {
            db.close();
            throw new SQLiteException("file is not a database");
        }
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void rawExecSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public Cursor query(String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, args, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, args, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }
}
