/*
 * Stand-in for SQLCipher's SQLiteOpenHelper: opens the database file under the context's database
 * path through the framework's SQLite once per helper, keyed with the passphrase (see SQLiteDatabase), and runs the
 * create, upgrade and downgrade callbacks on the version it stores.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, Object factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        context.getDatabasePath(name).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), password, null, SQLiteDatabase.OPEN_READWRITE);
        int current = db.getVersion();
        if (current != version) {
            db.db.beginTransaction();
            try {
                if (current == 0) {
                    onCreate(db);
                } else if (current < version) {
                    onUpgrade(db, current, version);
                } else {
                    onDowngrade(db, current, version);
                }
                db.setVersion(version);
                db.db.setTransactionSuccessful();
            } finally {
                db.db.endTransaction();
            }
        }
        database = db;
        return db;
    }

    /**
     * Always opens read-write, unlike the library, which falls back to a read-only open when the
     * writable open fails.
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }
}
