/*
 * Uploads device configurations queued in a local sync table to the server as a WorkManager
 * background job. enqueue schedules a one-time run that waits for a network connection. doWork
 * reads the queued rows and skips those flagged as sending or holding unparsable JSON. It flags
 * each remaining row as sending and hands it to ApiManager with a callback that deletes the row on
 * success or clears the flag on any failure. Unless the table was empty, the job returns retry so
 * WorkManager runs it again, picking up rows whose flag was cleared.
 */
package com.selvitra.deeplog.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selvitra.deeplog.Database.tables.DeviceConfigurationSyncTable;
import com.selvitra.deeplog.models.api.ApiResponse;
import com.selvitra.deeplog.models.device.DeviceConfigurationSync;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncDeviceConfigWorker extends Worker
{
    private static final String TAG = "SyncDeviceConfigWorker";
    
    public SyncDeviceConfigWorker(@NonNull Context context,
                                  @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }
    
    @NonNull
    @Override
    public Result doWork()
    {
        Log.v(TAG, "doWork()");
        //selecting all configurations not sent to the server yet
        final DeviceConfigurationSyncTable deviceConfigurationSyncTable = new DeviceConfigurationSyncTable(getApplicationContext());
        List<DeviceConfigurationSync> deviceConfigurationList = deviceConfigurationSyncTable.get();
        // An empty table is the only path that returns success and ends the job; any queued row,
        // sent or skipped, leads to retry.
        if(deviceConfigurationList.size() == 0)
        {
            Log.v(TAG, "doWork() - no configurations to sync. Success.");
            return Result.success();
        }
        
        //iterate the configurations
        ApiManager apiManager = ApiManager.getInstance(getApplicationContext());
        
        for(final DeviceConfigurationSync config : deviceConfigurationList)
        {
            Log.v(TAG, "doWork() - sync config for device: " + config.device_id);
            Log.v(TAG, config.configuration);
            // A sending value of 1 marks a row already handed to ApiManager whose callback has not
            // yet deleted it or cleared the flag; skipping it avoids a second concurrent upload of
            // the same configuration.
            if (config.sending == 1)
                continue;
            JSONObject jsonObject;
            try
            {
                jsonObject = new JSONObject(config.configuration);
            }
            catch (JSONException e)
            {
                // A configuration string that is not valid JSON is left in the table unchanged and
                // is not sent on this run.
                e.printStackTrace();
                continue;
            }
            
            //send to the server
            //if success remove it from the database
            //else leave it in the database
            ApiResponse response = new ApiResponse()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    Log.i(TAG, "onSuccess() - configuration for device " + config.device_id);
                    // Deleting by id on success is what stops later retries from uploading the
                    // same configuration again.
                    deviceConfigurationSyncTable.deleteById(config.id);
                }
                @Override
                public void onConnectionError()
                {
                    Log.e(TAG, "Connection problems");
                    // Each of the three failure callbacks clears the sending flag, so the row is
                    // picked up again on the next retry.
                    deviceConfigurationSyncTable.setNotSending(config);
                }
                @Override
                public void onError(int status_code)
                {
                    Log.e(TAG,"error: " + status_code);
                    deviceConfigurationSyncTable.setNotSending(config);
                }
                @Override
                public void onUnauthorized()
                {
                    Log.e(TAG, "Unauthorized");
                    deviceConfigurationSyncTable.setNotSending(config);
                }
            };
            // The flag is set before the request is issued, so a callback that deletes the row or
            // clears the flag always acts after it and is not overwritten by it.
            deviceConfigurationSyncTable.setSending(config);
            apiManager.putDeviceConfiguration(response, config.device_id, jsonObject);
        }
        //run the work again later
        return Result.retry();
    }
    /**
     * Each call enqueues a separate one-time request; the CONNECTED constraint holds it until a
     * network is available.
     */
    public static void enqueue()
    {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        
        OneTimeWorkRequest oneTimeWorkRequest =
                new OneTimeWorkRequest.Builder(SyncDeviceConfigWorker.class)
                        .setConstraints(constraints)
                        .build();
        
        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }
}
