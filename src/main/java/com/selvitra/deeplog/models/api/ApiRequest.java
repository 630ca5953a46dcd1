/*
 * Wraps a Volley JSON request for the backend API: the constructor routes each outcome to one
 * ApiResponse callback, and getHeaders adds a JSON content type plus a credential header picked by
 * the last auth setter called. A caller builds the request, calls one setAuthType method and, if
 * needed, addOldRefreshToken, and Volley reads getHeaders when it sends the request.
 */
package com.selvitra.deeplog.models.api;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selvitra.deeplog.BaseApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiRequest extends JsonObjectRequest {

    /**
     * When not null, it is written under the refresh-token header after the chosen auth header, so
     * it replaces the value from setAuthTypeRefreshToken or is added next to a basic or JWT
     * header.
     */
    private String oldRefreshToken = null;

    public static final int AUTH_TYPE_HTTP_BASIC = 0;
    public static final int AUTH_TYPE_JWT_TOKEN = 1;
    public static final int AUTH_TYPE_REFRESH_TOKEN = 2;

    private static final String HEADER_AUTH_BASIC = "Authorization";
    private static final String HEADER_AUTH_JWT_TOKEN = "x-ntx-jwt-token";
    private static final String HEADER_AUTH_REFRESH_TOKEN = "x-ntx-refresh-token";

    private String username;
    private String password;
    private String token;
    private String refreshToken;
    /**
     * Starts at 0, the value of AUTH_TYPE_HTTP_BASIC, so a request with no setter called takes the
     * basic branch in getHeaders.
     */
    private int authMethod;

    public ApiRequest(int method, String url, JSONObject jsonRequest, final ApiResponse apiResponse) {
        super(method, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A successful reply marks the app connection as working before the caller sees
                // the body.
                BaseApplication.getInstance().connectionOk();
                apiResponse.onSuccess(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // No network response means no HTTP status arrived, so the case is treated as a
                // connection failure rather than an HTTP error.
                if (error.networkResponse == null) {
                    Log.e("ApiRequest()", "network response is null");
                    apiResponse.onConnectionError();
                } else {
                    int httpCode = error.networkResponse.statusCode;
                    Log.e("ApiRequest()", "statusCode " + httpCode);

                    // 401 goes to onUnauthorized and 504 is grouped with connection errors; every
                    // other status, e.g. 500, reaches onError with its code.
                    if (httpCode == 401) {
                        apiResponse.onUnauthorized();

                    } else if (httpCode == 504) {
                        apiResponse.onConnectionError();

                    } else {
                        apiResponse.onError(httpCode);
                    }
                }
            }
        });
    }

    public void setAuthTypeHttpBasic(String username, String password) {
        this.authMethod = AUTH_TYPE_HTTP_BASIC;
        this.username = username;
        this.password = password;
    }

    public void setAuthTypeJwtToken(String token) {
        this.authMethod = AUTH_TYPE_JWT_TOKEN;
        this.token = token;
    }

    public void setAuthTypeRefreshToken(String token) {
        this.authMethod = AUTH_TYPE_REFRESH_TOKEN;
        this.refreshToken = token;
    }

    public void addOldRefreshToken(String oldRefreshToken) {
        this.oldRefreshToken = oldRefreshToken;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        if (authMethod == AUTH_TYPE_HTTP_BASIC) {
            // Example: username u and password p give u:p, encoded as dTpw, so the header is Basic
            // dTpw; NO_WRAP keeps the value on one line.
            String creds = String.format("%s:%s", username, password);
            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
            headers.put(HEADER_AUTH_BASIC, auth);
        } else if (authMethod == AUTH_TYPE_JWT_TOKEN) {
            headers.put(HEADER_AUTH_JWT_TOKEN, token);
        } else if (authMethod == AUTH_TYPE_REFRESH_TOKEN) {
            headers.put(HEADER_AUTH_REFRESH_TOKEN, refreshToken);
        } else {
            throw new AuthFailureError();
        }

        if (oldRefreshToken != null) {
            headers.put(HEADER_AUTH_REFRESH_TOKEN, oldRefreshToken);
        }

        return headers;
    }

}
