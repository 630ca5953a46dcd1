/*
 * Checks that the sync worker uploads the device configurations saved in the app's table, removing
 * rows the backend accepts and keeping rows it refuses. The test stores a sign-in issued by the
 * backend first so the uploads carry a token the backend accepts.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvitra.deeplog.Database.tables.DeviceConfigurationSyncTable;
import com.selvitra.deeplog.host.Host;
import com.selvitra.deeplog.managers.SyncDeviceConfigWorker;
import com.selvitra.deeplog.models.device.DeviceConfigurationSync;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncDeviceConfigWorkerTest {

    /**
     * Builds a saved row whose configuration holds only an APN, timestamped in seconds like the
     * sign-in expiry.
     */
    private static DeviceConfigurationSync saved(long deviceId, String apn) throws Exception {
        DeviceConfigurationSync sync = new DeviceConfigurationSync();
        sync.device_id = deviceId;
        sync.configuration = new JSONObject().put("networking", new JSONObject().put("apn", apn)).toString();
        sync.creation_timestamp = StoredSignIn.now();
        return sync;
    }

    @Test
    public void uploadsEachSavedConfigurationAndKeepsTheOnesThatFail() throws Exception {
        Host host = new Host(false);
        JSONObject issued = host.backend.issueTokens("demo");
        StoredSignIn.store(host.app, issued, issued.getLong("token_expire"));
        DeviceConfigurationSyncTable table = new DeviceConfigurationSyncTable(host.app);
        table.insert(saved(1, "m2m.example"));
        table.insert(saved(3, "not.demos.device")); // another user's device: the backend answers 404

        SyncDeviceConfigWorker.enqueue();

        // All three conditions are waited for together: device 1's configuration at the backend,
        // one row left, and that row's sending field back at 0, so the refused upload has finished
        // before the remaining row is checked.
        assertTrue(host.runUntil(() -> host.backend.configurations.containsKey(1L) && table.get().size() == 1
                && table.get().get(0).sending == 0, Duration.ofSeconds(10)));
        assertEquals("m2m.example", host.backend.configurations.get(1L).getJSONObject("networking").getString("apn"));
        List<DeviceConfigurationSync> left = table.get();
        // The row left is device 3's, the one whose upload was refused.
        assertEquals(3, left.get(0).device_id);
    }
}
