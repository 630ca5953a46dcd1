/*
 * Stores a single authentication record in the "authentication" table through the BaseTable
 * helpers. get() selects every column and maps only the first row into an Authentication,
 * returning a blank object when the table is empty. update() runs delete() before inserting the
 * new values, and delete() removes rows with an empty condition map. Each public method calls
 * closeDatabase() before returning.
 */
package com.selvitra.deeplog.Database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvitra.deeplog.Database.BaseTable;
import com.selvitra.deeplog.models.Authentication;

import java.util.HashMap;

public class AuthenticationTable extends BaseTable {

    public AuthenticationTable(Context context) {
        super(context);
    }

    // -------------------------
    // GET
    // -------------------------

    private Authentication extractAuthFromCursor(Cursor cursor) {
        // Returned with its default field values when the cursor has no rows, so callers always
        // get an object rather than null.
        Authentication authData = new Authentication();

        if (cursor.getCount() > 0) {
            // Only the first row is read; any further rows are ignored.
            cursor.moveToFirst();
            authData.token = cursor.getString(cursor.getColumnIndex("token"));
            authData.token_expire = cursor.getLong(cursor.getColumnIndex("token_expire"));
            authData.refresh_token = cursor.getString(cursor.getColumnIndex("refresh_token"));
            authData.type = cursor.getInt(cursor.getColumnIndex("type"));
            authData.level = cursor.getInt(cursor.getColumnIndex("level"));
            authData.username = cursor.getString(cursor.getColumnIndex("username"));
        }

        return authData;
    }

    public Authentication get() {
        String[] rows =  {"*"};
        Cursor cursor = this.select("authentication", rows);
        Authentication authentication = extractAuthFromCursor(cursor);
        cursor.close();
        closeDatabase();
        return authentication;
    }

    // -------------------------
    // UPDATE
    // -------------------------

    public long update(Authentication authentication) {
        // Runs delete() with an empty where map before inserting. get() reads only the first row,
        // so any row left behind could be read ahead of the new one.
        delete();
        ContentValues values = new ContentValues();
        values.put("token", authentication.token);
        values.put("token_expire", authentication.token_expire);
        values.put("refresh_token", authentication.refresh_token);
        values.put("type", authentication.type);
        values.put("level", authentication.level);
        values.put("username", authentication.username);
        long i = this.insert("authentication", values);
        closeDatabase();
        return i;
    }

    // -------------------------
    // DELETE
    // -------------------------

    public int delete() {
        int r = this.delete("authentication", new HashMap<String, String>());
        closeDatabase();
        return r;
    }

}
