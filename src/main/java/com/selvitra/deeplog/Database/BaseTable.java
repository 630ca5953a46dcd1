/*
 * Builds SQL for any table from a table name, a column list and a map of column-to-value equality
 * conditions joined with AND, running it on a database opened through DatabaseHelper. Condition
 * values are bound as ? arguments, while table names, column names and ORDER BY parts are
 * concatenated into the SQL text. insert and insertTransaction close the database after writing.
 * Every select returns an open Cursor that the caller must close.
 */
package com.selvitra.deeplog.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Map;

/**
 * Meant to be extended: subclasses reach the context and helper through the protected fields.
 */
public class BaseTable {
    private static final String TAG = "BaseTable";

    protected Context mContext;
    protected DatabaseHelper mDbHelper;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    public BaseTable(Context context) {
        mContext = context;
        // Each BaseTable builds its own helper, so several instances open separate helpers on the
        // same database file.
        mDbHelper = new DatabaseHelper(context);
    }

    //----------------------------------------------------------------------------------------------
    // Method
    //----------------------------------------------------------------------------------------------

    /**
     * Close database
     */
    public void closeDatabase() {
        // Delegates to DatabaseHelper.closeDB, which opens the database if needed and then closes
        // it.
        mDbHelper.closeDB();
    }

    /**
     * Insert item in table
     */
    public long insert(String table, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so callers must check
        // the returned id.
        db.close();
        return newRowId;
    }

    /**
     * Update items in table
     */
    public int update(String table, ContentValues values, Map<String, String> where) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Where condition
        String selDataString = "";
        String[] selArgs = new String[where.size()];
        int i = 0;
        // Each entry becomes "key = ?" with its value at the same index of selArgs. For example,
        // {device_id=5, sending=0} gives "device_id = ? AND sending = ?" with ["5","0"]. An empty
        // map leaves the clause empty, and Android then applies no WHERE, so every row is touched.
        for (Map.Entry<String, String> entry : where.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if(i != 0) selDataString += " AND ";
            selDataString += key + " = ?";
            selArgs[i] = value;
            i++;
        }

        // Return the number of updated items
        return db.update(
                table,
                values,
                selDataString,
                selArgs);
    }

    /**
     * Delete items from table
     */
    public int delete(String table, Map<String, String> where) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Where condition
        String selDataString = "";
        String[] selArgs = new String[where.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : where.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if(i != 0) selDataString += " AND ";
            selDataString += key + " = ?";
            selArgs[i] = value;
            i++;
        }

        // Return the number of deleted items
        return db.delete(table, selDataString, selArgs);
    }

    /**
     * Select from table and order by key
     */
    public Cursor select(String table, String[] select, Map<String, String> where, String[] orderBy) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Select data
        String selDataString = "";
        // Joins the requested columns with ", "; the array must hold at least one column, or the
        // SQL is invalid.
        for(int i = 0; i < select.length; i++) {
            if(i != 0) selDataString += ", ";
            selDataString += select[i];
        }

        // Where condition
        String selWhereString = "";
        String[] selArgs = new String[where.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : where.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if(i != 0) selWhereString += " AND ";
            selWhereString += key + " = ?";
            selArgs[i] = value;
            i++;
        }

        // Select
        String selectString = "SELECT " + selDataString + " FROM " + table;
        // WHERE is added only for a non-empty map; selArgs is then an empty array, which matches
        // the absence of placeholders.
        if(!where.isEmpty())
            selectString += " WHERE " + selWhereString;
        // orderBy must hold at least two entries, the column and then the direction. For example,
        // {"creation_timestamp","DESC"} appends " ORDER BY creation_timestamp DESC"; a shorter
        // array throws.
        if(orderBy != null)
            selectString += " ORDER BY " + orderBy[0] + " " + orderBy[1];

        // Return the select cursor
        return db.rawQuery(selectString, selArgs);
    }

    /**
     * Select from table with limit
     */
    public Cursor select(String table, String[] select, Map<String, String> where, String[] orderBy, int limit) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Select data
        String selDataString = "";
        for(int i = 0; i < select.length; i++) {
            if(i != 0) selDataString += ", ";
            selDataString += select[i];
        }

        // Where condition
        String selWhereString = "";
        String[] selArgs = new String[where.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : where.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if(i != 0) selWhereString += " AND ";
            selWhereString += key + " = ?";
            selArgs[i] = value;
            i++;
        }

        // Select
        String selectString = "SELECT " + selDataString + " FROM " + table;
        if(!where.isEmpty())
            selectString += " WHERE " + selWhereString;
        if(orderBy != null)
            selectString += " ORDER BY " + orderBy[0] + " " + orderBy[1];

        // Add limit
        selectString += " LIMIT " + limit;

        // Return the select cursor
        return db.rawQuery(selectString, selArgs);
    }

    /**
     * Select from table
     */
    public Cursor select(String table, String[] select, Map<String, String> where) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Select data
        String selDataString = "";
        for(int i = 0; i < select.length; i++) {
            if(i != 0) selDataString += ", ";
            selDataString += select[i];
        }

        // Where condition
        String selWhereString = "";
        String[] selArgs = new String[where.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : where.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if(i != 0) selWhereString += " AND ";
            selWhereString += key + " = ?";
            selArgs[i] = value;
            i++;
        }

        // Select
        String selectString = "SELECT " + selDataString + " FROM " + table;
        // Same as the other selects but without ordering or limit.
        if(!where.isEmpty())
            selectString += " WHERE " + selWhereString;

        // Return the select cursor
        return db.rawQuery(selectString, selArgs);
    }

    /**
     * Select from table
     */
    public Cursor select(String table, String[] select) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Select data
        String selDataString = "";
        for(int i = 0; i < select.length; i++) {
            if(i != 0) selDataString += ", ";
            selDataString += select[i];
        }

        // Select
        String selectString = "SELECT " + selDataString + " FROM " + table;

        // Return the select cursor
        return db.rawQuery(selectString, null);
    }

    /**
     * Inserts every row in one transaction, which is much faster than separate inserts for large
     * lists.
     */
    public void insertTransaction(String table, ArrayList<ContentValues> dataList) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Transaction
        db.beginTransactionNonExclusive();
        try {
            for (ContentValues values : dataList)
                db.insert(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            // In finally, so the transaction is ended even when an exception propagates.
            db.endTransaction();
        }

        db.close();
    }

    /**
     * Returns a one-row, one-column Cursor holding the count; the caller reads column 0 and closes
     * it.
     */
    public Cursor selectCount(String table, Map<String, String> where) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Select
        String selectString = "SELECT count(*) FROM " + table;

        // Where condition
        String selWhereString = "";
        String[] selArgs = new String[where.size()];
        // The condition loop runs and WHERE is appended only for a non-empty map, so an empty map
        // counts every row in the table.
        if(!where.isEmpty()) {
            int i = 0;
            for (Map.Entry<String, String> entry : where.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (i != 0) selWhereString += " AND ";
                selWhereString += key + " = ?";
                selArgs[i] = value;
                i++;
            }
            selectString += " WHERE " + selWhereString;
        }


        // Return the select cursor
        return db.rawQuery(selectString, selArgs);
    }
}
