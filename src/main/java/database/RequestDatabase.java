/*
 * Keeps one process-wide SQLCipher-encrypted database that queues outgoing requests in three
 * identically shaped tables (plain, push and push-ack) and also stores tags, client credentials
 * and auth tokens. On first construction it checks the file on disk, and if it is still plain text
 * it exports it into an encrypted copy that replaces it. Reads and writes go through
 * getEncryptedDatabase, which opens one writable handle with the fixed passphrase and caches it;
 * the count methods go through getReadableDatabase instead. Public methods are synchronized on the
 * single instance, so calls from different threads run one at a time. The schema is version 5:
 * upgrading from below 5, or any downgrade, drops and recreates all six tables and discards their
 * rows.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class RequestDatabase extends SQLiteOpenHelper {

    /**
     * Created once by getInstance and never reset, so every caller in the process shares the same
     * helper and cached handle.
     */
    private static RequestDatabase instance;
    /**
     * Cached handle opened lazily by getEncryptedDatabase and closed in finalize.
     */
    private SQLiteDatabase database;

    private static String requestsTable = "requests";
    private static String pushRequestsTable = "push_requests";
    private static String pushAckRequestsTable = "push_ack_requests";
    private static String clientTable = "client";
    private static String authTable = "auth";
    private static String tagsTable = "tags";

    /**
     * Used for every open and as the key when encrypting a plain-text file, so the file must
     * always be opened with the same value it was encrypted with.
     */
    private static final String PASSWORD_DEFAULT_AUTH_KEY = "YOUR_DB_PASSPHRASE";

    private static final String DATABASE_NAME = "velora.db";

    /**
     * The SQLCipher native libraries are loaded before construction because the constructor
     * already opens the file to test and possibly encrypt it; synchronization stops two threads
     * from each creating an instance.
     */
    public static synchronized RequestDatabase getInstance(Context context) {
        if (instance == null){
            SQLiteDatabase.loadLibs(context);
            instance = new RequestDatabase(context);
        }
        return instance;
    }

    private RequestDatabase(Context context) {
        // Passing version 5 only records it; onCreate, onUpgrade or onDowngrade run later, when
        // the first handle is actually opened.
        super(context, DATABASE_NAME, null, 5);

        // Runs before any handle exists, so the helper later opens an already encrypted file with
        // the passphrase. A missing file is skipped here and is created encrypted on first open;
        // an encrypted file is left as it is.
        if (getEncryptionState(context, DATABASE_NAME).equals(DatabaseState.UNENCRYPTED)) {
            encryptDatabase(context, context.getDatabasePath(DATABASE_NAME), PASSWORD_DEFAULT_AUTH_KEY.getBytes());
        }
    }

    /**
     * The first call opens the file and may trigger onCreate, onUpgrade or onDowngrade; later
     * calls reuse the same handle.
     */
    private SQLiteDatabase getEncryptedDatabase() {
        if (database == null) {
            database = this.getWritableDatabase(PASSWORD_DEFAULT_AUTH_KEY);
        }

        return database;
    }

    /**
     * Encrypts an existing plain-text database in place with the given passphrase.
     */
    private void encryptDatabase(Context context, File currentDatabase, byte[] password) {
        SQLiteDatabase.loadLibs(context);

        try {
            if (!currentDatabase.exists()) {
                throw new FileNotFoundException(currentDatabase.getAbsolutePath() + " not found");
            }

            // The encrypted copy is built in this temporary file in the cache directory and then
            // renamed over the original path.
            File goodCopy = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());

            // Open existing database with no passphrase
            SQLiteDatabase database = SQLiteDatabase.openDatabase(currentDatabase.getAbsolutePath(), "", null,
                    SQLiteDatabase.OPEN_READWRITE);

            // The plain file is opened only to read its schema version, which is copied onto the
            // encrypted file so the helper sees the real version instead of 0.
            int version = database.getVersion();

            database.close();

            // Opening a new file with the password creates an empty encrypted database that
            // receives the export.
            SQLiteDatabase copy = SQLiteDatabase.openDatabase(goodCopy.getAbsolutePath(), password, null,
                    SQLiteDatabase.OPEN_READWRITE, null, null);

            // Export the plain-text contents into the encrypted copy
            SQLiteStatement statement = copy.compileStatement("ATTACH DATABASE ? AS plaintext KEY ''");
            // The plain file's path is bound as a parameter, and the empty KEY attaches it without
            // encryption.
            statement.bindString(1, currentDatabase.getAbsolutePath());
            statement.execute();
            // Copies every table and row from the attached plain database into main, the encrypted
            // copy.
            copy.rawExecSQL("SELECT sqlcipher_export('main', 'plaintext')");
            copy.rawExecSQL("DETACH DATABASE plaintext");

            copy.setVersion(version);

            statement.close();

            copy.close();

            // The original is deleted first and the encrypted copy then takes its path, so
            // afterwards the helper finds only the encrypted file.
            currentDatabase.delete();

            goodCopy.renameTo(currentDatabase);
        }
        catch (IOException e) {
            // Only I/O failures, such as a missing file or a failed temporary file, are caught;
            // they are logged and the file is left unchanged.
            Log.v("VeloraDB Exception: ", e.getMessage());
        }
    }

    private enum DatabaseState { DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED }

    private DatabaseState getEncryptionState(Context context, String databaseName) {

        SQLiteDatabase.loadLibs(context);

        File file = context.getDatabasePath(databaseName);

        return detectState(file);
    }

    /**
     * The state is found by trial: if the file opens with an empty key it is plain text.
     */
    private static DatabaseState detectState(File databaseFile) {

        if (!databaseFile.exists()) {
            return DatabaseState.DOES_NOT_EXIST;
        }

        SQLiteDatabase database = null;

        try {
            // Opening with an empty passphrase only succeeds on a plain-text database
            database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READONLY);

            // Reading the version forces a read of the file header. If either the open or this
            // read throws, for any reason, the result is ENCRYPTED.
            database.getVersion();

            return DatabaseState.UNENCRYPTED;

        } catch (Exception e) {
            return DatabaseState.ENCRYPTED;
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Queue table shared in shape by all three request tables: force_post holds 0 or 1, and
     * date_added holds the insert time in milliseconds, which sets the oldest-first order when the
     * table is read.
     */
    public static final String createRequestsTable = "create table if not exists " + requestsTable +  " ("

            + BaseColumns._ID + " integer primary key autoincrement, "
            + "microapp" + " text not null, "
            + "entity" + " text not null, "
            + "force_post" +" integer default 0, "
            + "date_added" + " real)";

    public static final String createPushRequestsTable = "create table if not exists " + pushRequestsTable +  " ("

            + BaseColumns._ID + " integer primary key autoincrement, "
            + "microapp" + " text not null, "
            + "entity" + " text not null, "
            + "force_post" +" integer default 0, "
            + "date_added" + " real)";

    public static final String createPushAckRequestsTable = "create table if not exists " + pushAckRequestsTable +  " ("

            + BaseColumns._ID + " integer primary key autoincrement, "
            + "microapp" + " text not null, "
            + "entity" + " text not null, "
            + "force_post" +" integer default 0, "
            + "date_added" + " real)";

    /**
     * The unique constraint with on conflict replace means inserting a tag that already exists
     * replaces its row, refreshing last_add_date rather than adding a duplicate.
     */
    public static final String createTagsTable = "create table if not exists " + tagsTable + " ("
            + "tag" + " text not null, "
            + "last_add_date" + " real, unique(" + "tag" + ") on conflict replace)";

    /**
     * Holds a single row in practice; getClientValue reads only the first row.
     */
    public static final String createClientTable = "create table if not exists " + clientTable + " ("
            + "client_id" + " text, "
            + "client_secret" + " text)";

    /**
     * Kept at one row by saveAuthTokens, which updates every existing row or inserts when the
     * table is empty.
     */
    public static final String createAuthTable = "create table if not exists " + authTable + " ("
            + "access_token" + " text, "
            + "refresh_token" + " text)";


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createRequestsTable);
        db.execSQL(createTagsTable);
        db.execSQL(createPushRequestsTable);
        db.execSQL(createPushAckRequestsTable);
        db.execSQL(createClientTable);
        db.execSQL(createAuthTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, opening a version 4 file drops all six tables and recreates them empty, so
        // queued requests and stored tokens are lost.
        if (oldVersion < 5){
            db.execSQL("drop table if exists " + requestsTable);
            db.execSQL("drop table if exists " + pushRequestsTable);
            db.execSQL("drop table if exists " + pushAckRequestsTable);
            db.execSQL("drop table if exists " + tagsTable);
            db.execSQL("drop table if exists " + clientTable);
            db.execSQL("drop table if exists " + authTable);
            onCreate(db);
        }
    }

    /**
     * Any downgrade also wipes and recreates every table rather than migrating.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + requestsTable);
        db.execSQL("drop table if exists " + pushRequestsTable);
        db.execSQL("drop table if exists " + pushAckRequestsTable);
        db.execSQL("drop table if exists " + tagsTable);
        db.execSQL("drop table if exists " + clientTable);
        db.execSQL("drop table if exists " + authTable);
        onCreate(db);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the cached handle if this instance is ever garbage collected.
        if(database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    public synchronized void clearTable(String table) {
        // A null where clause deletes every row in the table.
        getEncryptedDatabase().delete(table, null, null);
    }

    public synchronized void insertRow(String table, ContentValues values) {
        getEncryptedDatabase().insert(table, null, values);
    }

    public synchronized void updateRow(String table, ContentValues values){
        // A null where clause updates every row; only the columns present in values change.
        getEncryptedDatabase().update(table, values, null, null);
    }

    public synchronized boolean hasRows(String table){
        // COUNT(*) always yields one row, so a positive first value means the table is not empty;
        // with no cursor or no row, the result is false.
        Cursor cursor = getEncryptedDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        if (cursor != null && cursor.moveToFirst()){
            boolean hasRows = cursor.getInt(0) > 0;
            cursor.close();
            return hasRows;
        }
        return false;
    }

    public synchronized void saveAuthTokens(String accessToken, String refreshToken){
        ContentValues cv = new ContentValues();
        // Null or empty tokens are left out of the values, so an update keeps the stored one; for
        // example, saving ("abc", null) changes only access_token.
        if (!TextUtils.isEmpty(accessToken)){
            cv.put("access_token", accessToken);
        }
        if (!TextUtils.isEmpty(refreshToken)){
            cv.put("refresh_token", refreshToken);
        }
        if (hasRows(authTable)){
            updateRow(authTable, cv);
        }else{
            insertRow(authTable, cv);
        }
    }

    @Nullable
    public synchronized String getAuthValue(String column){
        // Returns "" when the table has no row, and null when the stored column is null.
        String value = "";
        Cursor cursor = getEncryptedDatabase().query(authTable, new String[]{column}, null,null,null,null,null);
        if (cursor != null && cursor.moveToFirst()){
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(column));
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    @Nullable
    public synchronized String getClientValue(String column){
        // Same as getAuthValue but for the client table: "" when there is no row.
        String value = "";
        Cursor cursor = getEncryptedDatabase().query(clientTable, new String[]{column}, null,null,null,null,null);
        if (cursor != null && cursor.moveToFirst()){
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(column));
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    public synchronized void clearClient(){
        clearTable(clientTable);
    }

    public synchronized void clearAuth(){
        clearTable(authTable);
    }

    public synchronized Cursor getRequests() {
        // Returns at most the 20 oldest queued rows by date_added; the caller owns the open cursor
        // and must close it.
        return getEncryptedDatabase().query(requestsTable,
                new String[]{BaseColumns._ID, "microapp", "entity"},
                null, null, null, null, "date_added asc", "20");
    }

    public synchronized Cursor getPushRequests() {
        return getEncryptedDatabase().query(pushRequestsTable,
                new String[]{BaseColumns._ID, "microapp", "entity"},
                null, null, null, null, "date_added asc", "20");
    }

    public synchronized Cursor getPushAckRequests() {
        return getEncryptedDatabase().query(pushAckRequestsTable,
                new String[]{BaseColumns._ID, "microapp", "entity"},
                null, null, null, null, "date_added asc", "20");
    }

    public synchronized void clearRequests() {
        clearTable(requestsTable);
    }

    public synchronized void clearPushRequests() {
        clearTable(pushRequestsTable);
    }

    public synchronized void clearPushAckRequests() {
        clearTable(pushAckRequestsTable);
    }

    /**
     * Returns the table's row count after the insert, for example 1 when the queue was empty.
     */
    public synchronized long addRequest(String microapp, String jsn, boolean force) {
        ContentValues values = new ContentValues();
        values.put("microapp", microapp);
        values.put("entity", jsn);
        values.put("force_post", force ? 1 : 0);
        values.put("date_added", System.currentTimeMillis());
        insertRow(requestsTable, values);
        return countRequests();
    }

    public synchronized long addPushAckRequest(String microapp, String jsn, boolean force) {
        ContentValues values = new ContentValues();
        values.put("microapp", microapp);
        values.put("entity", jsn);
        values.put("force_post", force ? 1 : 0);
        values.put("date_added", System.currentTimeMillis());
        insertRow(pushAckRequestsTable, values);
        return countPushAckRequests();
    }

    public synchronized long countRequests() {
        // Counts through getReadableDatabase with the same passphrase rather than through the
        // cached handle.
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(PASSWORD_DEFAULT_AUTH_KEY), requestsTable);
    }

    public synchronized long countPushRequests() {
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(PASSWORD_DEFAULT_AUTH_KEY), pushRequestsTable);
    }

    public synchronized long countPushAckRequests() {
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(PASSWORD_DEFAULT_AUTH_KEY), pushAckRequestsTable);
    }

    public synchronized void deleteRequests(Long... ids) {
        // For ids 3 and 7 this builds "_id=3 OR _id=7". With no ids the clause is empty, which the
        // delete call treats as having no WHERE, removing every row.
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                clause.append(" OR ");
            }
            clause.append(BaseColumns._ID).append("=").append(ids[i]);
        }
        getEncryptedDatabase().delete(requestsTable,clause.toString(),null);
    }

    public synchronized void deletePushRequests(Long... ids) {
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                clause.append(" OR ");
            }
            clause.append(BaseColumns._ID).append("=").append(ids[i]);
        }
        getEncryptedDatabase().delete(pushRequestsTable, clause.toString(), null);
    }

    public synchronized void deletePushAckRequests(Long... ids) {
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                clause.append(" OR ");
            }
            clause.append(BaseColumns._ID).append("=").append(ids[i]);
        }
        getEncryptedDatabase().delete(pushAckRequestsTable, clause.toString(), null);
    }

    public synchronized boolean hasForcePostRequests() {
        boolean hasForcePost = false;
        // True when at least one queued row has force_post set to 1.
        Cursor cursor = getEncryptedDatabase().query(requestsTable, null,"force_post=1", null, null, null, null);
        if (cursor != null) {
            hasForcePost = cursor.getCount() > 0;
            cursor.close();
        }
        return hasForcePost;
    }

    @Nullable
    public synchronized String[] getTags() {
        List<String> tags = null;
        // Collects every stored tag in no particular order; an empty table gives an empty array,
        // and null is returned only when no cursor comes back.
        Cursor cursor = getEncryptedDatabase().query(tagsTable, null, null, null, null, null, null);
        if(cursor != null) {
            tags = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                tags.add(cursor.getString(cursor.getColumnIndex("tag")));
            }
            cursor.close();
        }
        return tags == null ? null : tags.toArray(new String[tags.size()]);
    }
}
