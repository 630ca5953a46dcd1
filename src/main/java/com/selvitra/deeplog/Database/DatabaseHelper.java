/*
 * Declares the database file name, its version and two tables, one for login credentials and one
 * for queued device configurations. SQLiteOpenHelper runs onCreate the first time the file is
 * opened, creating both tables.
 */
package com.selvitra.deeplog.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    // Static
    private static final String DATABASE_NAME = "com.selvitra.deeplog.db";
    /**
     * When this exceeds the version stored in the file, SQLiteOpenHelper calls onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    // Create table SQL statement
    private static final String CREATE_AUTH_TABLE =
            "CREATE TABLE IF NOT EXISTS authentication ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "username TEXT NOT NULL, " +
                    "token TEXT NOT NULL, " +
                    "token_expire INTEGER NOT NULL, " +
                    "refresh_token TEXT NOT NULL, " +
                    "type INTEGER NOT NULL, " +
                    "level INTEGER NOT NULL)";

    /**
     * Rows start with sending at 0 unless a value is given.
     */
    private static final String CREATE_DEVICE_CONFIGURATION_SYNC_TABLE =
            "CREATE TABLE IF NOT EXISTS device_configuration_sync_table ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "device_id INTEGER NOT NULL, " +
                    "configuration TEXT NOT NULL, " +
                    "creation_timestamp INTEGER NOT NULL, " +
                    "sending INT NOT NULL DEFAULT 0)";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_AUTH_TABLE);
        db.execSQL(CREATE_DEVICE_CONFIGURATION_SYNC_TABLE);
    }

    /**
     * Invoked when DATABASE_VERSION rises; the body makes no schema change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        // getReadableDatabase opens the database if it is not yet open, so this call may open it
        // just to close it.
        SQLiteDatabase db = getReadableDatabase();
        if(db != null && db.isOpen())
            db.close();
    }
}
