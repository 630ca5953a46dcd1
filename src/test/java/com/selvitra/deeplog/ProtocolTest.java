/*
 * Checks the framing done by Protocol.createPacket: the header, the JSON payload holding op and
 * msg, the CRC, the split into 20-byte chunks, the reserved byte that keeps a CRC from looking
 * like the header, and the refusal of an oversized payload.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selvitra.deeplog.models.Protocol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /** The chunks of a packet joined back into one frame. */
    static byte[] joined(List<byte[]> chunks) {
        // Concatenates the chunks in order to rebuild the whole frame; BleResponseTest uses this
        // as well.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    @Test
    public void framesThePayloadWithHeaderLengthAndCrcInTwentyByteChunks() throws Exception {
        List<byte[]> chunks = Protocol.createPacket(5, 1, new JSONObject());

        // The 17-byte payload plus the 8-byte header and 2 CRC bytes make 27, sent as 20 and 7;
        // byte 6 holds that 27.
        assertEquals(2, chunks.size());
        assertEquals(20, chunks.get(0).length);
        assertEquals(7, chunks.get(1).length);
        byte[] frame = joined(chunks);
        assertArrayEquals(new byte[]{0x1F, 0x1F, 0x01, 0x01, 0x01, 0x00, 27, 0x00}, java.util.Arrays.copyOf(frame, 8));
        assertEquals("{\"op\":5,\"msg\":{}}", new String(frame, 8, 17, "ASCII"));
    }

    @Test
    public void theCrcIsCcittOverAllButItsOwnTwoBytes() throws Exception {
        // CRC-16/CCITT-FALSE of the 25 bytes before it (computed apart from the app)
        byte[] frame = joined(Protocol.createPacket(5, 0, new JSONObject()));
        assertEquals((byte) 0xEE, frame[25]);
        assertEquals((byte) 0x5B, frame[26]);
    }

    @Test
    public void aCrcThatWouldLookLikeTheHeaderMovesOnTheReservedByte() throws Exception {
        // with reserved byte 0 this frame's CRC would be 1F 39
        byte[] frame = joined(Protocol.createPacket(1, 0, new JSONObject().put("key", "12")));
        // Byte 7 is the reserved byte; set to 1 here, it changes the CRC to 3B AD.
        assertEquals(1, frame[7]);
        assertEquals((byte) 0x3B, frame[frame.length - 2]);
        assertEquals((byte) 0xAD, frame[frame.length - 1]);
    }

    @Test
    public void aPayloadBeyondTheMaximumPacketLengthIsRefused() throws Exception {
        StringBuilder big = new StringBuilder();
        // 4100 characters for the name alone exceed the maximum, so createPacket returns null
        // instead of chunks.
        for (int i = 0; i < 4100; i++) {
            big.append('x');
        }
        assertNull(Protocol.createPacket(3, 0, new JSONObject().put("name", big.toString())));
    }
}
