/*
 * Keeps a list of media server names in one SQLite table. It can add a name once, delete a name,
 * empty the table, test whether a name is there, and return a cursor over all rows sorted by name.
 * Every method gets its connection from DLNAServerDBOpenHelper, which caches one readable and one
 * writable database for the whole process. Adding, deleting and clearing post a
 * "busevent_media_server_update" MessageEvent on the default EventBus so that listeners can
 * reload. The lookup and cursor methods post nothing.
 */
package com.brarovex.trevolo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarovex.trevolo.db.TrevoloDB.DLNAServerDBInfo;
import com.brarovex.trevolo.eventbus.MessageEvent;

import de.greenrobot.event.EventBus;

public class DLNAServerDB {

    /**
     * The method first looks for a row with this exact name and inserts only if none is found, so
     * adding the same name twice leaves one row. It returns true, and posts the update event,
     * whenever the query gives a cursor, which includes the case where the name already existed.
     */
    public static boolean addServerByName(Context ctx, String serverName) {
        boolean result = false;

        String tableName = getTableName();
        SQLiteDatabase db = DLNAServerDBOpenHelper.getWritableDatabase(ctx);
        if (db != null) {
            String selection = DLNAServerDBInfo.NAME + "=?";
            ContentValues mValues = new ContentValues();
            mValues.put(DLNAServerDBInfo.NAME, serverName);

            Cursor cursor = db.query(tableName, null, selection, new String[]{serverName},
                    null, null, DLNAServerDBInfo.NAME);

                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        // The row id of the insert is not checked, so the result reports only that
                        // the lookup ran.
                        db.insert(tableName, null, mValues);
                    }

                    cursor.close();

                    result = true;

                    MessageEvent messageEvent = new MessageEvent("busevent_media_server_update");
                    EventBus.getDefault().post(messageEvent);
                }
        }

        return result;
    }

    /**
     * The method returns true only when at least one row matched. The update event is still posted
     * when nothing was deleted, as long as a database was obtained.
     */
    public static boolean deleteServerByName(Context ctx, String serverName) {
        boolean result = false;

        String tableName = getTableName();
        SQLiteDatabase db = DLNAServerDBOpenHelper.getWritableDatabase(ctx);
        if (db != null) {
            String selection = DLNAServerDBInfo.NAME + "=?";
            int count = db.delete(tableName, selection, new String[]{serverName});
            result = count > 0;

            MessageEvent messageEvent = new MessageEvent("busevent_media_server_update");
            EventBus.getDefault().post(messageEvent);
        }

        return result;
    }

    public static void clear(Context ctx) {
        DLNAServerDBOpenHelper.clear(ctx);

        MessageEvent messageEvent = new MessageEvent("busevent_media_server_update");
        EventBus.getDefault().post(messageEvent);
    }

    /**
     * The method reports true when one or more rows hold exactly this name. The cursor is closed
     * on every path where one was returned.
     */
    public static boolean isServerAdded(Context ctx, String serverName) {
        boolean result = false;

        SQLiteDatabase db = DLNAServerDBOpenHelper.getReadableDatabase(ctx);
        if (db != null) {
            String tableName = getTableName();
            String selection = DLNAServerDBInfo.NAME + "=?";
            Cursor cursor = db.query(tableName, null, selection, new String[]{serverName},
                    null, null, DLNAServerDBInfo.NAME);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }

            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * The method returns null when no database could be opened. Otherwise the caller receives an
     * open cursor, sorted by name, and must close it.
     */
    public static Cursor getServerCursor(Context ctx) {
        Cursor cursor = null;

        SQLiteDatabase db = DLNAServerDBOpenHelper.getReadableDatabase(ctx);
        if (db != null) {
            String tableName = getTableName();
            cursor = db.query(tableName, null, null, null, null, null, DLNAServerDBInfo.NAME);
        }

        return cursor;
    }

    private static String getTableName() {
        return DLNAServerDBOpenHelper.DLNASERVER_TABLE_NAME;
    }
}
