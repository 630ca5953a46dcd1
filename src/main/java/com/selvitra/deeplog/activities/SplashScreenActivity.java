/*
 * Decides on each resume where the user goes next. Without connectivity the user goes to the
 * connectivity-problem screen, without authentication to login, with an invalid token to a refresh
 * and then pairing, and otherwise straight to pairing. Every navigation except the unauthorized
 * case is posted on a Handler with a 1-second delay. onPause drops any pending navigation, so the
 * check runs again on the next resume.
 */
package com.selvitra.deeplog.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseNavigationActivity;
import com.selvitra.deeplog.models.Authentication;
import com.selvitra.deeplog.models.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseNavigationActivity {

    private static String TAG = "SplashScreen";
    /** Holds the delayed navigation; emptied on pause, as onResume checks again. */
    private final Handler handler = new Handler();

    // -----------------------------------------------------
    // Init
    // -----------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_splash_screen);
        hideToolbar();

        Log.d(TAG, "onCreate()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, not just once at creation.
        checkAuthentication();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending 1-second navigation, so a paused splash screen never launches another
        // screen from the background.
        handler.removeCallbacksAndMessages(null);
    }

    // -----------------------------------------------------
    // Authentication
    // -----------------------------------------------------

    private void checkAuthentication() {
        if (!BaseApplication.getInstance().checkInternetConnection()) {
            Log.e(TAG, "Internet connection not valid");
            startConnectivityProblemActivity();
            return;
        }

        if (!authManager.isAuthenticated()) {
            // Not authenticated: do login
            Log.d(TAG, "Not authenticated");
            startLoginActivity();
        } else {
            // Authenticated
            Log.d(TAG, "Authenticated");

            // An authenticated user with an invalid token gets a refresh first. Only its success
            // leads to pairing.
            if (!authManager.tokenIsValid()) {
                // Expired token
                Log.d(TAG, "Get a new token");
                authManager.refreshToken(newTokenResponse);
            } else {
                // Valid token
                Log.d(TAG, "Token is valid");
                startPairingActivity();
            }
        }
    }

    /**
     * REST Token request callback
     */
    private final ApiResponse newTokenResponse = new ApiResponse() {
        @Override
        public void onSuccess(JSONObject jsonResponse) {
            Log.i(TAG, jsonResponse.toString());
            // The new values are written into the existing authentication object one field at a
            // time. If a key is missing, the fields written before it stay changed,
            // updateAuthentication is skipped, and onError(-1) sends the user to the connectivity
            // screen.
            Authentication authentication = authManager.authentication;
            try {
                authentication.token = jsonResponse.getString("token");
                authentication.refresh_token = jsonResponse.getString("refresh_token");
                authentication.token_expire = jsonResponse.getLong("token_expire");
                authentication.type = jsonResponse.getInt("type");
                authentication.level = jsonResponse.getInt("level");
            } catch (JSONException e) {
                e.printStackTrace();
                onError(-1);
                return;
            }
            authManager.updateAuthentication(authentication);
            startPairingActivity();
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG, "onUnauthorized()");
            // Unlike the other outcomes, this goes to login at once, without the 1-second delay.
            BaseApplication.getInstance().startLoginActivity(true);
            finish();
        }

        @Override
        public void onError(int code) {
            Log.e(TAG, "onError() - " + code);
            startConnectivityProblemActivity();
        }

        @Override
        public void onConnectionError() {
            Log.e(TAG, "onConnectionError()");
            startConnectivityProblemActivity();
        }
    };

    // -----------------------------------------------------
    // Other
    // -----------------------------------------------------

    private void startLoginActivity() {
        // Each navigation waits 1000 ms so the splash stays visible, then starts the target screen
        // and closes this one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseApplication.getInstance().startLoginActivity(false);
                finish();
            }
        }, 1000);
    }

    private void startConnectivityProblemActivity() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseApplication.getInstance().startConnectivityProblemActivity();
                finish();
            }
        }, 1000);
    }

    private void startPairingActivity() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseApplication.getInstance().startPairingActivity();
                finish();
            }
        }, 1000);
    }
}
