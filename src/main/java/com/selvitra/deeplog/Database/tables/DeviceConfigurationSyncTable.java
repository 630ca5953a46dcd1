/*
 * Keeps device configuration payloads in "device_configuration_sync_table", each tied to a
 * device_id and carrying a sending flag. insert() first removes rows with the same device_id, then
 * inserts and writes the generated id back into the passed object. get() walks every row into a
 * list. deleteById and deleteByDeviceId remove rows by a single condition, and
 * setSending/setNotSending set the flag to 1 or 0 by id.
 */
package com.selvitra.deeplog.Database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvitra.deeplog.Database.BaseTable;
import com.selvitra.deeplog.models.device.DeviceConfigurationSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConfigurationSyncTable extends BaseTable {
    public DeviceConfigurationSyncTable(Context context) {
        super(context);
    }

    // Reads the row at the cursor's current position
    private DeviceConfigurationSync extractFromCursor(Cursor cursor) {

        DeviceConfigurationSync deviceConfigurationSync = new DeviceConfigurationSync();

        // Unlike AuthenticationTable, there is no moveToFirst() here because get() positions the
        // cursor; the count check only guards an empty result.
        if (cursor.getCount() > 0) {
            deviceConfigurationSync.id = cursor.getLong(cursor.getColumnIndex("id"));
            deviceConfigurationSync.device_id = cursor.getLong(cursor.getColumnIndex("device_id"));
            deviceConfigurationSync.creation_timestamp = cursor.getLong(cursor.getColumnIndex("creation_timestamp"));
            deviceConfigurationSync.configuration = cursor.getString(cursor.getColumnIndex("configuration"));
            deviceConfigurationSync.sending = cursor.getInt(cursor.getColumnIndex("sending"));

        }

        return deviceConfigurationSync;
    }

    public List<DeviceConfigurationSync> get() {

        List<DeviceConfigurationSync> deviceConfigurationSyncs = new ArrayList<>();

        String[] rows =  {"*"};
        Cursor cursor = this.select("device_configuration_sync_table", rows);

        // moveToFirst() returns false on an empty result, so an empty table yields an empty list,
        // not null.
        if (cursor.moveToFirst())
            do {
                DeviceConfigurationSync deviceConfigurationSync = extractFromCursor(cursor);
                deviceConfigurationSyncs.add(deviceConfigurationSync);
            } while (cursor.moveToNext());

        cursor.close();
        closeDatabase();
        return deviceConfigurationSyncs;
    }

    public long insert(DeviceConfigurationSync deviceConfigurationSync) {
        // Rows with this device_id go through deleteByDeviceId before the insert, so an older
        // configuration for the device is not kept next to the new one.
        deleteByDeviceId(deviceConfigurationSync.device_id);
        ContentValues values = new ContentValues();
        values.put("device_id", deviceConfigurationSync.device_id);
        values.put("configuration", deviceConfigurationSync.configuration);
        values.put("creation_timestamp", deviceConfigurationSync.creation_timestamp);
        // The id returned by insert() is stored on the caller's object, so later deleteById or
        // setSending calls on that object target this row.
        deviceConfigurationSync.id = this.insert("device_configuration_sync_table", values);
        closeDatabase();
        return deviceConfigurationSync.id;
    }

    public int deleteById(long id) {
        Map<String, String> where = new HashMap<>();
        where.put("id", String.valueOf(id));
        int r = this.delete("device_configuration_sync_table", where);
        closeDatabase();
        return r;
    }

    public int deleteByDeviceId(long deviceId) {
        Map<String, String> where = new HashMap<>();
        where.put("device_id", String.valueOf(deviceId));
        int r = this.delete("device_configuration_sync_table", where);
        closeDatabase();
        return r;
    }

    /**
     * Matches the row by the object's id, which get() or insert() fill in.
     */
    public void setSending(DeviceConfigurationSync deviceConfigurationSync) {
        ContentValues values = new ContentValues();
        values.put("sending", 1);
        Map<String, String> where = new HashMap<>();
        where.put("id", String.valueOf(deviceConfigurationSync.id));
        this.update("device_configuration_sync_table", values, where);
    }

    public void setNotSending(DeviceConfigurationSync deviceConfigurationSync) {
        ContentValues values = new ContentValues();
        values.put("sending", 0);
        Map<String, String> where = new HashMap<>();
        where.put("id", String.valueOf(deviceConfigurationSync.id));
        this.update("device_configuration_sync_table", values, where);
    }

}
