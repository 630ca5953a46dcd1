package com.selvitra.deeplog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.activities.RealTimeMeasurementsActivity;
import com.selvitra.deeplog.host.DeviceStandIn;
import com.selvitra.deeplog.host.Host;
import com.selvitra.deeplog.managers.BleManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test helper: the app as a user leaves it after signing in as "demo" and allowing the location
 * permission, with the device stand-in nearby.
 */
final class PairedApp {

    final Host host = new Host(false);
    final DeviceStandIn device;

    PairedApp() throws JSONException {
        this("demo");
    }

    PairedApp(String username) throws JSONException {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject issued = host.backend.issueTokens(username);
        StoredSignIn.store(host.app, issued, issued.getLong("token_expire"));
        device = DeviceStandIn.start(host.app);
    }

    Activity startPairing() {
        return host.launch(PairingActivity.class);
    }

    /** Pairs and returns the live-readings screen. */
    RealTimeMeasurementsActivity pair() {
        startPairing();
        Activity readings = host.runUntil(RealTimeMeasurementsActivity.class);
        assertTrue(readings instanceof RealTimeMeasurementsActivity);
        return (RealTimeMeasurementsActivity) readings;
    }

    BleManager bleManager() {
        return BleManager.getInstance(host.app);
    }
}
