/*
 * Exercises BleRequest both alone and through the manager: the five-second timeout, a connectivity
 * test that reports only its timeout, how an answer's op and result decide success, and the
 * manager's refusal of a second request while one is in flight. Callbacks append to a shared event
 * log, so both the outcomes and their order can be checked.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvitra.deeplog.models.Protocol;
import com.selvitra.deeplog.models.ble.BleRequest;
import com.selvitra.deeplog.models.ble.BleRequestAuthentication;
import com.selvitra.deeplog.models.ble.BleRequestGetDeviceStatus;
import com.selvitra.deeplog.models.ble.BleRequestTestConnectivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleRequestTest {

    private final StringBuilder events = new StringBuilder();

    /**
     * A device-status request whose outcome callbacks write "success " or "fail " to the event
     * log.
     */
    private BleRequestGetDeviceStatus status() {
        return new BleRequestGetDeviceStatus() {
            @Override
            public void onSuccess() {
                events.append("success ");
            }

            @Override
            public void onFail() {
                events.append("fail ");
            }
        };
    }

    /**
     * Moves the request into its waiting state, then feeds it every chunk of a frame built by
     * Protocol.createPacket, in the order createPacket returns them.
     */
    private static void answer(BleRequest request, int op, JSONObject msg) throws Exception {
        request.waitingResponse();
        for (byte[] chunk : Protocol.createPacket(op, 0, msg)) {
            request.addResponseChunk(chunk);
        }
    }

    @Test
    public void aRequestWithoutAnAnswerFailsAfterFiveSeconds() {
        BleRequestGetDeviceStatus request = status();
        request.startTimeout();
        request.writing();

        // 4.9 seconds after the timeout starts, nothing has happened; by 5.1 seconds the fail
        // callback has run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("fail ", events.toString());
        assertEquals(BleRequest.STATUS_FAIL, request.status);
    }

    @Test
    public void aTestRequestThatTimesOutReportsOnlyTheTimeout() {
        BleRequestTestConnectivity request = new BleRequestTestConnectivity() {
            @Override
            public void onFail() {
                events.append("fail ");
            }

            @Override
            public void onTimeout() {
                events.append("timeout ");
            }
        };
        request.startTimeout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The timeout does not also call onFail; only onTimeout runs.
        assertEquals("timeout ", events.toString());
        assertEquals(BleRequest.STATUS_TIMEOUT, request.status);
    }

    @Test
    public void anAnswerSucceedsOnlyWithTheSameOpAndResultZero() throws Exception {
        BleRequestGetDeviceStatus request = status();
        request.startTimeout();
        answer(request, 5, new JSONObject().put("result", 0).put("battery_charge", 64));
        assertEquals("success ", events.toString());
        assertEquals(64, request.deviceStatus.battery_charge);
        // the timeout was cancelled by the answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(BleRequest.STATUS_SUCCESS, request.status);

        events.setLength(0);
        // A status answer carries op 5, so a reply with op 4 fails the request even though its
        // result is 0.
        answer(status(), 4, new JSONObject().put("result", 0).put("battery_charge", 64));
        assertEquals("fail ", events.toString());

        final boolean[] refused = {false};
        BleRequestAuthentication authentication = new BleRequestAuthentication() {
            @Override
            public void onFail() {
                refused[0] = true;
            }
        };
        // Op 1 matches the authentication request, but result 5 is not zero, so onFail runs.
        answer(authentication, 1, new JSONObject().put("result", 5));
        assertTrue(refused[0]);
    }

    @Test
    public void theManagerRefusesARequestWhileAnotherIsRunning() throws Exception {
        PairedApp paired = new PairedApp();
        paired.pair();
        paired.host.leaveApp(); // no readings in between

        BleRequestGetDeviceStatus first = status();
        BleRequestGetDeviceStatus second = status();
        paired.bleManager().execAction(first);
        // The first request still holds the manager, so the second fails at once and is never
        // sent.
        paired.bleManager().execAction(second);
        assertEquals("fail ", events.toString());
        assertEquals(BleRequest.STATUS_FAIL, second.status);

        // Waits for the device's answer to the first request; its battery charge of 87 comes from
        // the device.
        paired.host.runUntil(() -> first.status >= BleRequest.STATUS_EXECUTED, Duration.ofSeconds(3));
        assertEquals("fail success ", events.toString());
        assertEquals(87, first.deviceStatus.battery_charge);
    }
}
