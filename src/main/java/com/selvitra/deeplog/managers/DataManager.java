/*
 * Holds, as a process-wide singleton, the devices parsed from a JSON response, and finds them by
 * id or serial number. parseDevicesJson replaces the list, and both lookups walk it in order,
 * returning the first match or null.
 */
package com.selvitra.deeplog.managers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.selvitra.deeplog.models.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class DataManager {
    private static final String TAG = "DataManager";

    /**
     * volatile backs the double-checked locking in getInstance.
     */
    private static volatile DataManager instance;

    public List<Device> devices;

    private Context mContext;

    /**
     * Rejects a second construction and a null context; the list starts empty.
     */
    private DataManager(Context context) {
        // To prevent someone from accidentally instantiating the class,
        // give it a private constructor.
        if (instance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        mContext = context;
        if(mContext == null)
            throw new RuntimeException("Context is NULL");

        devices = new ArrayList<>();
    }

    /**
     * DataManager single instance
     *
     * @return singleton of DataManager
     */
    public static DataManager getInstance(Context context) {
        // Only the first call's context is used; later arguments are ignored.
        if (instance == null) {
            //if there is no instance available... create new one
            synchronized (ApiManager.class) {
                if (instance == null) instance = new DataManager(context);
            }
        }

        return instance;
    }

    /**
     * Builds a fresh list from the "devices" array and assigns it at the end. On a JSONException,
     * only the devices parsed before the failure are kept: with 3 entries and a bad second one,
     * the list holds just the first. A missing "devices" key leaves it empty.
     */
    public void parseDevicesJson(JSONObject response){
        List<Device> tmpDevices = new ArrayList<>();

        try {
            JSONArray devicesArray = response.getJSONArray("devices");
            for (int i=0; i<devicesArray.length(); i++){
                Device tmpDevice = new Device(devicesArray.getJSONObject(i));
                tmpDevices.add(tmpDevice);
                devices.add(tmpDevice);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        devices = tmpDevices;
    }

    /**
     * Linear search; returns the first device with this id, or null.
     */
    public Device getDeviceByDeviceId(long deviceId){
        Device device = null;
        for (int i=0; i<devices.size(); i++){
            if(devices.get(i).id == deviceId){
                device = devices.get(i);
                break;
            }
        }

        return device;
    }

    /**
     * Returns the first device whose serial_number equals the argument, case-sensitively, or null.
     */
    public Device getDeviceBySerialNumber(String serialNumber){
        Device device = null;
        for (int i=0; i<devices.size(); i++){
            if(devices.get(i).serial_number.equals(serialNumber)){
                device = devices.get(i);
                break;
            }
        }

        return device;
    }
}
