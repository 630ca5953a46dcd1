/*
 * Keeps the user's tokens in memory as the single shared Authentication, loaded once from
 * AuthenticationTable when the singleton is created and written back there on every change. Login
 * and refresh only send requests through ApiManager; storing the result is left to the callback.
 * ApiManager reads the authentication field directly and calls invalidateToken and
 * updateAuthentication around its refresh flow.
 */
package com.selvitra.deeplog.managers;

import android.content.Context;

import com.selvitra.deeplog.Database.tables.AuthenticationTable;
import com.selvitra.deeplog.models.Authentication;
import com.selvitra.deeplog.models.api.ApiResponse;

public class AuthenticationManager {

    private static volatile AuthenticationManager instance;

    private Context mContext = null;
    public Authentication authentication = new Authentication();

    private static final String TAG = "AuthenticationManager";

    private AuthenticationManager(Context context) {
        // Prevent form the reflection api.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        this.mContext = context;
        if (mContext == null) {
            throw new RuntimeException("Context is NULL");
        }
        AuthenticationTable at = new AuthenticationTable(mContext);
        // Replaces the default object with the stored row; isAuthenticated and tokenIsValid then
        // read its token fields.
        authentication = at.get();
    }


    public static AuthenticationManager getInstance(Context context) {
        if (instance == null) {
            //if there is no instance available... create new one
            synchronized (AuthenticationManager.class) {
                if (instance == null)
                    instance = new AuthenticationManager(context);
            }
        }

        return instance;
    }



    public void updateAuthentication(Authentication authentication) {
        this.authentication = authentication;
        AuthenticationTable at = new AuthenticationTable(mContext);
        // Each write opens a new table object on the stored context.
        at.update(this.authentication);
    }

    public boolean isAuthenticated(){
        // checks if the current instance has a non-empty token and refresh token
        return (!this.authentication.token.isEmpty() && !this.authentication.refresh_token.isEmpty());
    }

    public boolean tokenIsValid(){
        if (this.authentication.token.isEmpty())
            return false;
        long time = System.currentTimeMillis()/1000;
        // Expiry is in seconds with a 30-second margin: for token_expire 1000 the token counts as
        // valid up to time 969, and not from 970.
        return (this.authentication.token_expire-30 > time); // now < token_expiry-30
    }

    public boolean login(String username, String password, ApiResponse callback){
        if (!username.isEmpty() && !password.isEmpty()){
            this.authentication.username = username;
            AuthenticationTable at = new AuthenticationTable(mContext);
            // The username is stored before the request is sent, whatever the server answers.
            at.update(this.authentication);
            ApiManager am = ApiManager.getInstance(mContext);
            // The current refresh token goes along and is added to the request only when it is
            // non-empty.
            return am.getTokenWithUsernamePassword(username, password, this.authentication.refresh_token, callback);
        } else {
            return false;
        }
    }


    public boolean logout() {
        AuthenticationTable at = new AuthenticationTable(mContext);
        // The stored row and the in-memory tokens both go, so isAuthenticated turns false.
        at.delete();
        this.authentication = new Authentication();
        return true;
    }

    public boolean refreshToken(final ApiResponse callback){
        ApiManager am = ApiManager.getInstance(mContext);
        return am.getTokenWithRefreshToken(this.authentication.refresh_token, callback);
    }

    public void invalidateToken() {
        // The token and refresh token are kept, so isAuthenticated stays true and the next
        // authenticated request refreshes rather than opening the login screen.
        this.authentication.token_expire = 0;
        updateAuthentication(this.authentication);
    }
}
