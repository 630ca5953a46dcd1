/*
 * Model of a Bluetooth logger device: identity fields from a server JSON object or an Android
 * Parcel, runtime Bluetooth handles, signal strength, and current and previous Configuration.
 * Parcelling carries only id, name, serial_number, pairing_key, type, rssi and address. After a
 * parcel round trip, btGatt and btDevice are null and both configurations are fresh objects.
 * Static helpers match an advertised model name, turn a MAC address into a serial number and
 * compare firmware version strings.
 */
package com.selvitra.deeplog.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvitra.deeplog.models.device.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable
{
    public static final String TAG = "Device";
    
    public long id = 0;
    public String name = "";
    
    //the MAC
    public String serial_number = "";
    
    public String pairing_key = "";
    
    public int type = 0;
    public static final int DEVICE_TYPE_DEEPLOG = 1;
    
    //to know nearness
    public int rssi = 0;
    
    public String address = "";
    
    public BluetoothGatt btGatt = null;
    public BluetoothDevice btDevice = null;
    
    public Configuration configuration = new Configuration();
    
    public Configuration oldConfiguration = new Configuration();
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one method
     * must be mirrored in the other.
     */
    protected Device(Parcel in)
    {
        id = in.readLong();
        name = in.readString();
        serial_number = in.readString();
        pairing_key = in.readString();
        type = in.readInt();
        rssi = in.readInt();
        address = in.readString();
    }
    
    public Device()
    {
    
    }
    
    public Device(JSONObject jsonObject)
    {
        try
        {
            // Keys are read in sequence, and a missing or mistyped key throws and stops there; for
            // example, with no "pairing_key" both pairing_key and type keep their defaults "" and
            // 0.
            id = jsonObject.getLong("id");
            name = jsonObject.getString("name");
            serial_number = jsonObject.getString("serial_number");
            pairing_key = jsonObject.getString("pairing_key");
            type = jsonObject.getInt("type");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    public static final Creator<Device> CREATOR = new Creator<Device>()
    {
        @Override
        public Device createFromParcel(Parcel in)
        {
            return new Device(in);
        }
        
        @Override
        public Device[] newArray(int size)
        {
            return new Device[size];
        }
    };
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(serial_number);
        parcel.writeString(pairing_key);
        parcel.writeInt(type);
        parcel.writeInt(rssi);
        parcel.writeString(address);
    }
    
    public static boolean checkBleModel(String model)
    {
        // Only the exact string DEEPLOG-D001 matches; a null model throws NullPointerException
        // from the switch on String.
        switch (model)
        {
            case "DEEPLOG-D001":
                return true;
            default:
                return false;
        }
    }
    
    public static String addressToSerialNumber(String address)
    {
        // For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        return address.replace(":", "");
    }
    
    //returns -1 if the new version is bigger, 1 if the old one is bigger, 0 if equal
    public static int compareFwVersion(String old, String new_version)
    {
        // Returns 1 when new_version is higher and -1 when old is higher: "1.2" against "1.3"
        // gives 1, and "2.0" against "1.9" gives -1. A version with fewer than two parts counts as
        // lower, so "1" against "1.3" gives 1.
        int val = 0;
        
        String[] a = old.split("\\.");
        String[] b = new_version.split("\\.");
        
        if (a.length < 2) val = 1;
        else if (b.length < 2) val = -1;
        
        else if (Integer.parseInt(a[0]) > Integer.parseInt(b[0])) val = -1;
        else if (Integer.parseInt(a[0]) < Integer.parseInt(b[0])) val = 1;
        
        else
        {
            if (Integer.parseInt(a[1]) > Integer.parseInt(b[1])) val = -1;
            else if (Integer.parseInt(a[1]) < Integer.parseInt(b[1])) val = 1;
            else
            {
                // The third part is compared only when both strings have three parts, so "1.2"
                // against "1.2.5" gives 0; a non-numeric part throws NumberFormatException.
                if (a.length == 3 && b.length == 3)
                {
                    if (Integer.parseInt(a[2]) > Integer.parseInt(b[2])) val = -1;
                    else if (Integer.parseInt(a[2]) < Integer.parseInt(b[2])) val = 1;
                    else val = 0;
                }
            }
        }
        return val;
    }
}
