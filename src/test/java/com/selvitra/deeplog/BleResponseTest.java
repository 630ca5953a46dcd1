/*
 * Checks that BleResponse finds a frame after leading noise, rebuilds it from chunks, refuses a
 * bad CRC or another protocol version, and waits while a frame is incomplete.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selvitra.deeplog.models.Protocol;
import com.selvitra.deeplog.models.ble.BleResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleResponseTest {

    /** Feeds a frame, preceded by noise, in chunks of 7 bytes; returns "ok: payload" or "fail". */
    private static String feed(byte[] frame) {
        // "none" stays when neither callback runs, which marks a frame still waiting for bytes.
        final String[] outcome = {"none"};
        BleResponse response = new BleResponse();
        response.registerCallbacks(new BleResponse.BleResponseCallbacks() {
            @Override
            public void onBleResponseSuccess(List<Byte> payload) {
                byte[] bytes = new byte[payload.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = payload.get(i);
                }
                outcome[0] = "ok: " + new String(bytes);
            }

            @Override
            public void onBleResponseFail() {
                outcome[0] = "fail";
            }
        });
        // Two noise bytes come first, so the parser must skip to the header; for the 46-byte frame
        // below, the 48 bytes go in as six chunks of 7 and one of 6.
        byte[] noisy = new byte[frame.length + 2];
        noisy[0] = 0x05;
        noisy[1] = 0x2A;
        System.arraycopy(frame, 0, noisy, 2, frame.length);
        for (int i = 0; i < noisy.length; i += 7) {
            response.addChunk(java.util.Arrays.copyOfRange(noisy, i, Math.min(noisy.length, i + 7)));
        }
        return outcome[0];
    }

    private static byte[] frame() throws Exception {
        return ProtocolTest.joined(Protocol.createPacket(5, 0, new JSONObject().put("battery_charge", 87)));
    }

    @Test
    public void reassemblesAFrameFromChunksAfterNoise() throws Exception {
        assertEquals("ok: {\"op\":5,\"msg\":{\"battery_charge\":87}}", feed(frame()));
    }

    @Test
    public void refusesABadCrcAndAnotherProtocolVersion() throws Exception {
        byte[] corrupt = frame();
        // Index 10 lies in the payload, which starts at 8, so the CRC no longer matches.
        corrupt[10] ^= 0x01;
        assertEquals("fail", feed(corrupt));

        byte[] otherVersion = frame();
        // Index 2 is the protocol version byte.
        otherVersion[2] = 0x02;
        assertEquals("fail", feed(otherVersion));
    }

    @Test
    public void anIncompleteFrameWaitsForMore() throws Exception {
        byte[] frame = frame();
        // Dropping the last 3 bytes removes the CRC and one closing brace, so no callback runs.
        assertEquals("none", feed(java.util.Arrays.copyOf(frame, frame.length - 3)));
        // Three bytes cannot hold the 8-byte header, so getPacketFromStart returns null.
        assertNull(Protocol.getPacketFromStart(new ArrayList<>(java.util.Arrays.asList((byte) 1, (byte) 0x1F, (byte) 2))));
    }
}
