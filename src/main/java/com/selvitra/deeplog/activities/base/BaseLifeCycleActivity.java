package com.selvitra.deeplog.activities.base;

import android.support.v7.app.AppCompatActivity;

import com.selvitra.deeplog.BaseApplication;

/**
 * Reports every resume and pause to the application, which runs the background timer that
 * disconnects BLE once no screen has resumed for a while.
 */
public class BaseLifeCycleActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.getInstance().onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.getInstance().onActivityPause();
    }
}
