/*
 * Gets the API, authentication and data manager singletons on create and registers the activity as
 * the application's current activity while it is resumed. On pause and destroy, clearReferences
 * clears that registration only if it still points to this instance. A connection error replaces
 * this screen with the connectivity problem screen. Logout returns to the login screen only when
 * the authentication manager reports success.
 */
package com.selvitra.deeplog.activities.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.managers.ApiManager;
import com.selvitra.deeplog.managers.AuthenticationManager;
import com.selvitra.deeplog.managers.DataManager;

/**
 * Handle connection errors and logout for activities doing HTTP requests
 *
 */
public class BaseHttpRequestActivity extends BaseLifeCycleActivity {

    private static String TAG = "BaseHttpRequestActivity";

    protected ApiManager apiManager;
    protected AuthenticationManager authManager;
    protected DataManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.apiManager = ApiManager.getInstance(getApplicationContext());
        this.authManager = AuthenticationManager.getInstance(getApplicationContext());
        this.dataManager = DataManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences(){
        Activity currActivity = BaseApplication.getInstance().getCurrentActivity();
        // Android resumes the next activity before this one is destroyed, so without this check
        // the call from onDestroy would clear the activity that just became current.
        if (this.equals(currActivity))
            BaseApplication.getInstance().setCurrentActivity(null);
    }

    /**
     * Callback used to signal connection error to user
     */
    public void onConnectionError() {
        Log.e(TAG, "onConnectionError()");
        showConnectionErrorDialog();
    }

    /**
     * Open the connectivity problem screen and close this activity
     */
    private void showConnectionErrorDialog() {
        Log.e(TAG, "CONNECTION ERROR");
        BaseApplication.getInstance().startConnectivityProblemActivity();
        finish();
    }

    protected void logout() {
        // If logout returns false, nothing else happens and the user stays on this screen.
        if(authManager.logout()) {
            BaseApplication.getInstance().startLoginActivity(false);
            finish();
        }
    }

}
