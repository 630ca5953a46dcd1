/*
 * Request that sets the device clock: the constructor captures the current time once and stores
 * its day, month, year, hour, minute and second in GMT as the payload, and success requires result
 * 0 in the reply.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequestDateTime extends BleRequest {

    protected static final String TAG = "BleRequestDateTime";

    public BleRequestDateTime() {
        this.type = BleRequest.TYPE_SET_DATE_TIME;

        // The time is taken when the object is built, so a request created well before it is sent
        // carries that earlier time.
        long ts = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        TimeZone tz = TimeZone.getTimeZone("gmt");
        // Setting the zone after the instant makes the fields below read in GMT instead of the
        // phone's local zone.
        cal.setTimeZone(tz);

        JSONObject payload = new JSONObject();

        try {
            payload.put("day", cal.get(Calendar.DAY_OF_MONTH));
            payload.put("month", cal.get(Calendar.MONTH) + 1);  // +1 because Jan is 0
            payload.put("year", cal.get(Calendar.YEAR));
            // HOUR_OF_DAY gives 0 to 23, so 3 pm is sent as 15.
            payload.put("hour", cal.get(Calendar.HOUR_OF_DAY));
            payload.put("minute", cal.get(Calendar.MINUTE));
            payload.put("second", cal.get(Calendar.SECOND));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setPayload(payload);
    }

   /**
    * Fails on a missing msg, a missing or non-integer result, or any result other than 0; only
    * then does the base success run.
    */
   @Override
    public void success() {
       if (this.payloadMessageResponse == null) {
            fail();
            return;
        }

        if (this.payloadMessageResponse.has("result") == false) {
            Log.e(TAG, "success() - response not contains result");
            fail();
            return;
        }

        int result;
        try {
            result = this.payloadMessageResponse.getInt("result");
        } catch (JSONException e) {
            e.printStackTrace();
            fail();
            return;
        }

        if (result != BleRequest.RESPONSE_RESULT_SUCCESS) {
            Log.e(TAG, "success() - result is not success (" + result + ")");
            fail();
            return;
        }

        super.success();
   }

}
