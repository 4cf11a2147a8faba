/*
 * Defines and versions the SQLite file that holds the server table, with an integer primary key
 * and a text name column. It hands out a single shared helper, plus one cached readable and one
 * cached writable database, through static fields. Any version change runs onUpgrade, which drops
 * the table and recreates it empty, so every stored name is lost.
 */
package com.brarovex.trevolo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class DLNAServerDBOpenHelper extends QSQLiteOpenHelper {

    private static final String DATABASE_NAME = "dlnaserver.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the table on the next open.
     */
    private static final int DATABASE_VERSION = 7;
    static final String DLNASERVER_TABLE_NAME = "dlnaserver";

    private static DLNAServerDBOpenHelper mOpenHelper = null;
    private static SQLiteDatabase mReadableDB = null;
    private static SQLiteDatabase mWritableDB = null;

    private String TAG = DLNAServerDBOpenHelper.class.getSimpleName();

    DLNAServerDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // The databases folder is derived by replacing "files" in the files directory path. For
        // example, /data/data/pkg/files becomes /data/data/pkg/databases. String.replace changes
        // every occurrence of "files" in the path, not just the last one.
        String absoluteDirectoryPath = context.getFilesDir().getAbsolutePath().replace("files", "databases");
        String absolutePath = new StringBuilder(absoluteDirectoryPath)
                .append(File.separator).append(DATABASE_NAME)
                .toString();
        File file = new File(absolutePath);
        // mkdirs leaves an existing folder alone, and its boolean result is ignored.
        file.getParentFile().mkdirs();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The name column is declared TEXT, so SQLite keeps a name of digits as written.
        db.execSQL("CREATE TABLE " + DLNASERVER_TABLE_NAME + " (" +
                TrevoloDB.DLNAServerDBInfo._ID + " INTEGER PRIMARY KEY," +
                TrevoloDB.DLNAServerDBInfo.NAME + " TEXT);");

        Log.d("DEBUG", "DLNAServerDBOpenHelper DATABASE_NAME = " + DATABASE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // The table is dropped first so that onCreate can run its CREATE TABLE without clashing
        // with the old one.
        db.execSQL("DROP TABLE IF EXISTS " + DLNASERVER_TABLE_NAME);
        onCreate(db);
    }

    /**
     * The helper is built on the first call and then reused, so the Context from that first call
     * is the one it keeps.
     */
    private static DLNAServerDBOpenHelper getDBHelper(Context context) {
        if(mOpenHelper == null) {
            mOpenHelper = new DLNAServerDBOpenHelper(context);
        }

        return mOpenHelper;
    }

    /**
     * After the first call, every caller gets the same cached connection.
     */
    static SQLiteDatabase getReadableDatabase(Context ctx) {
        if(mReadableDB == null) {
            mReadableDB = getDBHelper(ctx).getReadableDatabase();
        }
        return mReadableDB;
    }

    static SQLiteDatabase getWritableDatabase(Context ctx) {
        if(mWritableDB == null) {
            mWritableDB = getDBHelper(ctx).getWritableDatabase();
        }
        return mWritableDB;
    }

    /**
     * The method deletes every row but keeps the table, so later inserts work without a schema
     * change.
     */
    public static void clear(Context ctx) {
        SQLiteDatabase mDB = getWritableDatabase(ctx);
        if(mDB != null) {
            mDB.delete(DLNASERVER_TABLE_NAME,  null, null);
        }
    }
}
