/*
 * Sends the app's HTTP calls to the backend through one shared Volley queue, holding a single
 * instance per process. Most endpoints go through performRequest: it wraps the caller's callback
 * in a 401 handler, builds the ApiRequest, links the request back to that wrapper, and hands it to
 * addAuthentication. That method attaches the JWT from AuthenticationManager and queues the
 * request. If the token has expired, it first asks for a refreshed token and re-enters itself once
 * the refresh succeeds; with no stored tokens it opens the login screen instead. The token calls
 * themselves skip this path and use basic or refresh-token auth directly.
 */
package com.selvitra.deeplog.managers;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.models.Authentication;
import com.selvitra.deeplog.models.api.ApiRequest;
import com.selvitra.deeplog.models.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {
    private static volatile ApiManager instance;
    RequestQueue queue;
    private Context mContext;

    /**
     * Read from a JVM system property, with a built-in default; each endpoint is appended
     * directly, so the value needs a trailing slash.
     */
    private static final String BASE_URL = System.getProperty("deeplog.api.url", "https://deeplog.example/api/v1/");
    private static final String AUTHENTICATION_URL = BASE_URL + "authentication";
    private static final String DEVICES_URL = BASE_URL + "device";
    /**
     * The literal "device_id" segment is a placeholder that putDeviceConfiguration substitutes.
     */
    private static final String DEVICE_CONFIGURATION_URL = BASE_URL + "device/device_id/configuration";
    private static final String PING_URL = BASE_URL + "ping";

    private static final String TAG = "ApiManager";

    private ApiManager(Context context) {
        // Prevent form the reflection api.
        if (instance != null) {
            // Stops a second construction, for example through reflection, once the singleton
            // exists.
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

        this.mContext = context;
        if (mContext == null) {
            throw new RuntimeException("Context is NULL");
        }
        queue = Volley.newRequestQueue(context);
    }


    public static ApiManager getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check inside the lock stops two threads both
        // constructing one.
        if (instance == null) {
            //if there is no instance available... create new one
            synchronized (ApiManager.class) {
                if (instance == null)
                    instance = new ApiManager(context);
            }
        }

        return instance;
    }

    public boolean getTokenWithUsernamePassword(String username, String password, String old_refresh_token, ApiResponse callback) {
        ApiRequest req = new ApiRequest(Request.Method.GET, AUTHENTICATION_URL, null, callback);
        setRetryPolicy(req);

        req.setAuthTypeHttpBasic(username, password);
        // The old refresh token must not be null; an empty string means none is sent.
        if (!old_refresh_token.isEmpty()) {
            req.addOldRefreshToken(old_refresh_token);
        }
        // add the request object to the queue to be executed
        queue.add(req);
        return true;
    }

    public boolean getTokenWithRefreshToken(String refresh_token, ApiResponse callback) {
        ApiRequest req = new ApiRequest(Request.Method.GET, AUTHENTICATION_URL, null, callback);
        req.setAuthTypeRefreshToken(refresh_token);
        setRetryPolicy(req);

        // add the request object to the queue to be executed
        queue.add(req);
        return true;
    }

    private void startLoginActivity(){
        BaseApplication baseApplication = BaseApplication.getInstance();
        if (baseApplication != null)
            baseApplication.startLoginActivity(true);
    }

    private void setRetryPolicy(ApiRequest req){
        // 5000 ms timeout, one retry, backoff 2.0: Volley grows the timeout by timeout times
        // multiplier, so the retry waits 5000 + 10000 = 15000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                2.0f));
    }

    private boolean addAuthentication(ApiRequest req) {
        return addAuthentication(req, false);
    }

    /**
     * Returns true only when the request was queued now; false means either the login screen was
     * opened or a refresh is in flight and the request will be queued later from its callback.
     */
    private boolean addAuthentication(final ApiRequest req, boolean no_auth) {

        // take authentication instance
        AuthenticationManager authManager = AuthenticationManager.getInstance(mContext);
        // checks if the user is authenticated
        if (!authManager.isAuthenticated() && !no_auth){
            startLoginActivity();
            return false;
        }

        // checks if the token is valid
        if (!authManager.tokenIsValid() && !no_auth){
            ApiResponse callback = new ApiResponse() {
                @Override
                public void onSuccess(JSONObject response) {
                    Log.i(TAG, "token refreshed");
                    // Updates the manager's shared Authentication object in place, so the new
                    // values are visible before updateAuthentication persists them.
                    Authentication authentication = authManager.authentication;
                    try {
                        authentication.token = response.getString("token");
                        authentication.refresh_token = response.getString("refresh_token");
                        authentication.token_expire = response.getLong("token_expire");
                        authentication.type = response.getInt("type");
                        authentication.level = response.getInt("level");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed refresh response is handled like a failed refresh, which
                        // leads to the login screen.
                        onError(-1);
                        return;
                    }
                    authManager.updateAuthentication(authentication);
                    // Re-enters with the refreshed token, so tokenIsValid now passes and the
                    // original request is queued.
                    addAuthentication(req);
                }

                @Override
                public void onError(int errorCode) {
                    Log.e(TAG, "error: "+errorCode);
                    startLoginActivity();
                }

                @Override
                public void onUnauthorized() {
                    Log.e(TAG, "Unauthorized");
                    startLoginActivity();
                }
            };
            getTokenWithRefreshToken(authManager.authentication.refresh_token, callback);
            return false;
        }

        req.setAuthTypeJwtToken(authManager.authentication.token);
        setRetryPolicy(req);
        queue.add(req);
        return true;
    }

    /**
     * Wraps the caller's callback so that a first 401 marks the token expired and resubmits the
     * same request, which forces a refresh first; a 401 to the resubmitted request goes to the
     * caller.
     */
    private ApiResponse getManageUnauthorizedResponse(final ApiResponse apiResponse){
        return new ApiResponse() {
            // One flag per wrapper, so each performRequest call resubmits after a 401 at most
            // once.
            private boolean resubmitted = false;

            @Override
            public void onSuccess(JSONObject response) {
                apiResponse.onSuccess(response);
            }

            @Override
            public void onError(int errorCode) {
                apiResponse.onError(errorCode);
            }

            @Override
            public void onUnauthorized() {
                if (resubmitted) {
                    apiResponse.onUnauthorized();
                    return;
                }
                resubmitted = true;
                AuthenticationManager authManager = AuthenticationManager.getInstance(mContext);
                // Setting the expiry to zero makes tokenIsValid false, so the resubmission below
                // refreshes the token before it is sent again.
                authManager.invalidateToken();
                // Uses the one-argument overload, so the resubmission goes through the login and
                // refresh checks even if the first call passed no_auth.
                addAuthentication(this.getApiRequest());
            }
        };
    }

    public boolean performRequest(int method, String api_url, JSONObject body, final ApiResponse apiResponse){
        return performRequest(method, api_url, body, apiResponse, false);
    }

    public boolean performRequest(int method, String api_url, JSONObject body, final ApiResponse apiResponse, boolean no_auth){

        ApiResponse apiResponseDecorated = getManageUnauthorizedResponse(apiResponse);
        ApiRequest req = new ApiRequest(method, api_url, body, apiResponseDecorated);

        // getManageUnauthorizedResponse needs this back-link to find the request it should
        // resubmit.
        apiResponseDecorated.setApiRequest(req);

        return addAuthentication(req, no_auth);
    }


    public boolean getDevices(ApiResponse callback) {
        return performRequest(Request.Method.GET, DEVICES_URL, null, callback);
    }

    public boolean ping(ApiResponse callback) {
        // no_auth skips the login and expiry checks, but whatever token is stored is still
        // attached.
        return performRequest(Request.Method.GET, PING_URL, null, callback, true);
    }

    public boolean putDeviceConfiguration(ApiResponse callback, long device_id, JSONObject body) {
        // For device_id 42 this gives BASE_URL + "device/42/configuration".
        String device_url = DEVICE_CONFIGURATION_URL.replace("device_id", String.valueOf(device_id));
        return performRequest(Request.Method.PUT, device_url, body, callback);
    }
}
