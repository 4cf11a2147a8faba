/*
 * Adds nothing to SQLiteOpenHelper. The constructor passes context, name, cursor factory and
 * version straight on, and subclasses supply onCreate and onUpgrade.
 */
package com.brarovex.trevolo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The base of the app's database helpers.
 */
public abstract class QSQLiteOpenHelper extends SQLiteOpenHelper {

    public QSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
