/*
 * Holds the user on a connection screen until a ping to the server succeeds, then hands over to
 * the splash screen. On each resume it schedules a ping one second out if the device reports
 * internet. It also registers a network callback whose onAvailable schedules the same delayed
 * ping. onPause unregisters the callback and drops pings still queued on the handler, so no queued
 * ping fires after the screen pauses. The first successful ping marks the connection ok, starts
 * the splash screen and finishes this activity; failures only log.
 */
package com.selvitra.deeplog.activities;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseNavigationActivity;
import com.selvitra.deeplog.models.api.ApiResponse;

import org.json.JSONObject;

public class ConnectivityProblemActivity extends BaseNavigationActivity {

    private static String TAG = "ConnectivityProblemActivity";
    /** Holds the pings not yet sent; emptied on pause, as onResume checks the connection again. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate() so the flags already hold false while the base class's
        // onCreate runs.
        hasDrawerMenu = false;
        hasDrawerIcon = false;
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_connectivity_problem);
        setTitle(getString(R.string.connect));

        Log.d(TAG,"onCreate()");

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkConnectivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkCallback);
        handler.removeCallbacksAndMessages(null);
    }

    private void checkConnectivity() {
        // controller
        boolean hasConnection = BaseApplication.getInstance().checkInternetConnection();

        if(hasConnection) {
            Log.d(TAG, "Internet is valid");
            testConnectivity();
        }

        // Registered whether or not a connection exists now, so a network that appears later still
        // triggers a ping.
        registerConnectivityNetworkMonitor();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backPressed(i);
    }

    private void startSplashScreenActivity() {
        BaseApplication.getInstance().startSplashScreenActivity();
        finish();
    }

    // -------------------------
    // Network callback
    // -------------------------

    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // The system delivers this callback off the main thread; posting through the handler,
            // which was created on the main thread, runs the ping there. The callback can fire
            // more than once, and each call queues another ping.
            Log.e(TAG, "Internet connection ok");
            testConnectivity();
        }

        @Override
        public void onLost(Network network) {
            Log.e(TAG, "Internet connection lost");
        }
    };

    private void registerConnectivityNetworkMonitor() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        // If registering throws NullPointerException, the trace is printed and the screen carries
        // on without the network callback.
        try {
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    // -------------------------
    // Controller
    // -------------------------

    private void testConnectivity() {
        Log.d(TAG,"Ping request");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                apiManager.ping(pingResponse);
            }
        };

        // Each call queues its own ping 1000 ms out, and nothing merges repeats; the isFinishing()
        // check in onSuccess handles the extra answers.
        handler.postDelayed(runnable, 1000);
    }

    // -------------------------
    // ApiResponse
    // -------------------------

    ApiResponse pingResponse = new ApiResponse() {
        @Override
        public void onSuccess(JSONObject response) {
            // Other responses only log. The screen stays, and the next onAvailable() tries again.
            // Only the first answer moves on; a later ping's answer finds the screen finishing.
            if (isFinishing())
                return;
            BaseApplication.getInstance().connectionOk();
            startSplashScreenActivity();
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG,"Unauthorized");
        }

        @Override
        public void onError(int error) {
                Log.e(TAG,"error: " + error);
        }

        @Override
        public void onConnectionError() {
                Log.e(TAG,"Connection problems");
        }
    };

}
