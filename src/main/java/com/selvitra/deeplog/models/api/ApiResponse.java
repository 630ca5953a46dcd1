/*
 * Default callbacks for an API call that only log each outcome; callers subclass it and override
 * the cases they handle, and ApiRequest calls one of them per reply.
 */
package com.selvitra.deeplog.models.api;

import android.util.Log;

import com.selvitra.deeplog.BaseApplication;

import org.json.JSONObject;

public class ApiResponse {

    private final static String TAG = "ApiResponse";

    public void onSuccess(JSONObject response) {
        Log.i(TAG, response.toString());
    }

    /**
     * Besides logging, it tells the application that the connection failed; an override that does
     * not call super skips that notice.
     */
    public void onConnectionError() {
        Log.e(TAG, "Connection problems");
        BaseApplication.getInstance().connectionError();
    }

    public void onError(int httpCode) {
        Log.e(TAG, "error: " + httpCode);
    }

    public void onUnauthorized() {
        Log.e(TAG, "Unauthorized");
    }

    private ApiRequest apiRequest;

    public void setApiRequest(ApiRequest apiRequest) {
        this.apiRequest = apiRequest;
    }

    public ApiRequest getApiRequest() {
        return apiRequest;
    }

}
