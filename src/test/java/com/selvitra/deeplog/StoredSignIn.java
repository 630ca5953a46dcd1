/*
 * Writes and reads the sign-in row through the app's AuthenticationTable, so tests can set up the
 * sign-in the splash screen finds. The JSONObject overload takes the token and refresh token from
 * an answer the backend issued while letting the test choose the expiry, for example one already
 * past.
 */
package com.selvitra.deeplog;

import android.content.Context;

import com.selvitra.deeplog.Database.tables.AuthenticationTable;
import com.selvitra.deeplog.models.Authentication;

import org.json.JSONException;
import org.json.JSONObject;

/** Test helper: a sign-in stored in the app's table, as an earlier run of the app left it. */
final class StoredSignIn {

    static Authentication store(Context context, String token, String refreshToken, long tokenExpire) {
        Authentication authentication = new Authentication();
        authentication.username = "demo";
        authentication.token = token;
        authentication.refresh_token = refreshToken;
        authentication.token_expire = tokenExpire;
        new AuthenticationTable(context).update(authentication);
        return authentication;
    }

    static Authentication store(Context context, JSONObject issued, long tokenExpire) throws JSONException {
        return store(context, issued.getString("token"), issued.getString("refresh_token"), tokenExpire);
    }

    static Authentication read(Context context) {
        return new AuthenticationTable(context).get();
    }

    /**
     * Seconds since the epoch, the same unit as token_expire here and in the backend's answers;
     * now() - 10 is an expiry ten seconds past.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
