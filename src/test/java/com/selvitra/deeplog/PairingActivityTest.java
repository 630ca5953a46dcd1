package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.activities.RealTimeMeasurementsActivity;
import com.selvitra.deeplog.host.DeviceStandIn;
import com.selvitra.deeplog.host.Host;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.models.device.Configuration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {

    private Host host;
    private DeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject issued = host.backend.issueTokens("demo");
        StoredSignIn.store(host.app, issued, issued.getLong("token_expire"));
        device = DeviceStandIn.start(host.app);
    }

    @Test
    public void pairsWithTheListedDeviceAndOpensTheLiveReadings() {
        host.launch(PairingActivity.class);

        assertTrue(host.runUntil(RealTimeMeasurementsActivity.class) instanceof RealTimeMeasurementsActivity);
        BleManager bleManager = BleManager.getInstance(host.app);
        assertEquals(BleManager.CONNECTION_STATE_CONNECTED, bleManager.connection_state);
        Configuration configuration = bleManager.device.configuration;
        assertEquals("1.4", configuration.fw_version);
        assertEquals(3, configuration.inputs_ain.size());
        assertEquals(8.5, configuration.inputs_ain.get(0).events.get(0).threshold, 0);
    }
}
