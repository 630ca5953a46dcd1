/*
 * Frames JSON messages for a byte link and checks frames read back from it. createPacket wraps op
 * and msg in a frame and cuts it into chunks of at most 20 bytes. The frame holds two header
 * bytes, a version byte, a req_id byte, a 0x01 flag byte, a two-byte big-endian total length, a
 * reserved byte, the ASCII payload and a two-byte CRC. On receive, the caller gathers bytes in a
 * List<Byte> and first passes it to getPacketFromStart so it starts at the header. The other
 * checks and getPacketPayload rely on that start: the length sits at indexes 5 and 6, the payload
 * begins at 8 and the CRC takes the last two bytes.
 */
package com.selvitra.deeplog.models;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol
{
    private static final String TAG = "Protocol";
    
    public static final byte[] HEADER = new byte[] { (byte) 0x1F, (byte) 0x1F };
    public static final byte[] VERSION = { 0x01 };
    private static final int CHUNK_SIZE = 20; // in byte
    private static final int MAX_PACKET_LENGTH = 4096; // in byte
    
    
    /**
     * Returns null when the JSON cannot be built, the encoding is unavailable, or the frame would
     * exceed 4096 bytes.
     */
    public static List<byte[]> createPacket(int op, int req_id, JSONObject msgObj)
    {
        List<byte[]> packets = new ArrayList<>();
        
        //create msg payload
        JSONObject payload_temp = new JSONObject();
        try
        {
            payload_temp.put("op", op);
            payload_temp.put("msg", msgObj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
        byte[] payload = null;
        try
        {
            // Converting with the ASCII charset replaces characters outside ASCII with '?', so the
            // payload length equals the string length.
            payload = payload_temp.toString().getBytes("ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        //total length
        int total_length = payload.length + 10;
        // The 10 extra bytes are the 8 framing bytes before the payload plus the 2 CRC bytes; a
        // 50-byte payload gives a total of 60.
        if (total_length > MAX_PACKET_LENGTH)
        {
            Log.e(TAG, "Packet size is greater than "+MAX_PACKET_LENGTH );
            return null;
        }
        
        // Big-endian split: a total of 300 gives 0x01 then 0x2C, and 60 gives 0x00 then 0x3C.
        byte[] length = {
                (byte) (total_length >> 8),
                (byte) (total_length)};
        
        //flags
        // Byte 3 carries only the low 8 bits of req_id (300 becomes 44). Byte 4 is always 0x01.
        byte[] flags = {(byte) req_id, (byte) 0x01};
        
        byte[] reservded = { 0x00};
        
        byte[] pkt = null;
        byte[] crc = null;
        int currentIndex = 0;
        // At most five attempts, with the reserved byte running from 0 to 4. If every attempt
        // yields a CRC byte equal to 0x1F, the last frame, with reserved 4, is used anyway.
        final int counterLimit = 5;
        //change the reserved byte until the crc does not look like the header
        for(int counter = 0; counter < counterLimit; counter++)
        {
            if(counter > 0) reservded[0]++;
            //create the byte array for packet
            pkt = new byte[total_length];
        
            currentIndex = 0;
        
            System.arraycopy(HEADER, 0, pkt, currentIndex, HEADER.length);
            currentIndex += HEADER.length;
        
            System.arraycopy(VERSION, 0, pkt, currentIndex, VERSION.length);
            currentIndex += VERSION.length;
        
            System.arraycopy(flags, 0, pkt, currentIndex, flags.length);
            currentIndex += flags.length;
        
            System.arraycopy(length, 0, pkt, currentIndex, length.length);
            currentIndex += length.length;
        
            System.arraycopy(reservded, 0, pkt, currentIndex, reservded.length);
            currentIndex += reservded.length;
        
            System.arraycopy(payload, 0, pkt, currentIndex, payload.length);
            currentIndex += payload.length;
            // The last two bytes of pkt are still zero here, so the CRC covers exactly the header
            // through the end of the payload.
            crc = crc16(pkt, pkt.length - 2);
            // The loop stops only when neither CRC byte equals 0x1F; a CRC of 0x1F05 triggers
            // another attempt.
            if(crc[1] != HEADER[1] && crc[0] != HEADER[0]) break;
        }
        Log.d(TAG, "createPacket() - crc16: " + String.format("%02x", crc[0]) + String.format("%02x", crc[1]));
        //add crc
        
        byte[] pkt_bigger = new byte[pkt.length ];
        // pkt was already allocated at total_length, so the copy has the same size; currentIndex
        // now equals total_length - 2, so the CRC fills the final two bytes.
        System.arraycopy(pkt, 0, pkt_bigger, 0, pkt.length);
        System.arraycopy(crc, 0, pkt_bigger, currentIndex, crc.length);
        
        //split the packet in chunks
        for(int i = 0; i < pkt_bigger.length; )
        {
            byte[] chunk;
            // Only the last chunk can be shorter: a 60-byte frame gives chunks of 20, 20 and 20,
            // and a 65-byte frame gives 20, 20, 20 and 5.
            if(i + CHUNK_SIZE > pkt_bigger.length)
            {
                //create the array withe the lenght of the remaining data
                chunk = new byte[pkt_bigger.length - i];
                System.arraycopy(pkt_bigger, i, chunk, 0, pkt_bigger.length - i);
            }
            else
            {
                chunk = new byte[CHUNK_SIZE];
                System.arraycopy(pkt_bigger, i, chunk, 0, CHUNK_SIZE);
            }
            packets.add(chunk);
            i += CHUNK_SIZE;
        }
        
        return packets;
    }
    
    /*
    *
    * this function should be called only with a complete sending
    * */
    private static byte[] crc16(final byte[] buffer, int bytes_to_read_count)
    {
        // Starts from 0xFFFF and folds in each byte with a swap of the two halves followed by xor
        // and shift steps. The result is returned high byte first, the same order createPacket
        // stores it in and crcPacketIsValid compares it in.
        int crc = 0xFFFF;
        
        for (int x = 0; x < bytes_to_read_count; x++)
        {
            byte pData = buffer[x];
            // Rotates the 16-bit value by 8 bits; the mask drops bits that the int shift pushes
            // above bit 15.
            crc = ((crc << 8) | (crc >>> 8)) & 0xffff;
            crc ^= (pData & 0xff);
            crc ^= ((crc & 0xff) >> 4);
            
            crc ^= ((crc << 8) << 4) & 0xffff;
            
            crc ^= (((crc & 0xff) << 4) << 1) & 0xffff;
        }
        crc = crc & 0xffff;
        byte[] final_array = new byte[] {(byte) (crc >> 8 & 0xff),(byte) (crc & 0xff)};
        return final_array;
    }
    
    /**
     * Returns a copy from the first 0x1F 0x1F pair to the end of the buffer: [05, 1F, 1F, 01, ...]
     * becomes [1F, 1F, 01, ...]. Returns null when the buffer is null or holds no such pair. A
     * single 0x1F followed by another byte resets the search.
     */
    public static List<Byte> getPacketFromStart(List<Byte> buffer)
    {
        if (buffer == null) return null;
        List<Byte> new_buff = new ArrayList<>();
        boolean first_byte = false;
        boolean complete = false;
        int size = buffer.size();
        for (int i = 0; i < size; i++)
        {
            if(complete)
            {
                new_buff.add(buffer.get(i));
            }
            else
            {
                if (first_byte)
                {
                    if(buffer.get(i)  == HEADER[1])
                    {
                        new_buff.add(HEADER[0]);
                        new_buff.add(HEADER[1]);
                        complete = true;
                    }
                    else
                    {
                        first_byte = false;
                    }
                }
                else
                {
                    if(buffer.get(i) == HEADER[0]) first_byte = true;
                    else
                    {
                        first_byte = false;
                    }
                }
            }
        
        }
        if(new_buff.size() > 0 ) return new_buff;
        return null;
    }
    
    /**
     * Reads the big-endian total length at indexes 5 and 6 and reports whether that many bytes
     * have arrived; a 60-byte frame needs at least 60. Below 7 bytes the length is not yet known,
     * so it returns false.
     */
    public static boolean checkCompletePacket(List<Byte> buffer)
    {
        if (buffer == null ) return false;
        if(buffer.size() < 7) return false;
        byte a = buffer.get(5);
        byte b = buffer.get(6);
        
        // The masks stop sign extension: bytes 0x00 and 0xC8 give 200, not -56.
        int total = ((a << 8) & 0xff00) | (b & 0xff);
        Log.v(TAG, "checkCompletePacket() - buffer: " + buffer.size() + " >= total: " + total);
        return buffer.size() >= total;
    }
    
    /**
     * Recomputes the CRC over all bytes but the last two and compares it with them. The buffer
     * must end exactly at the frame's CRC, because bytes of a following frame would be taken as
     * the CRC and fail the check.
     */
    public static boolean crcPacketIsValid(List<Byte> buffer)
    {
        if (buffer == null ) return false;
        if (buffer.size()<4)
        {
            return false;
        }
        byte[] crc_received = new byte[] { buffer.get(buffer.size()-2), buffer.get(buffer.size()-1) };
        
        //calculate the crc_received
        byte[] temp = new byte[buffer.size()-2];
        for(int i = 0, j = buffer.size()-2; i < j; i++)
        {
            temp[i] = buffer.get(i);
        }
        byte[] crc_calc = crc16(temp, temp.length);
        if(crc_received[0] != crc_calc[0] || crc_received[1] != crc_calc[1])
        {
            Log.v(TAG,"CRC not valid. " +
                    "CRC received: " + String.format("%02x", crc_received[0]) + String.format("%02x", crc_received[1]) +
                    " CRC calc: " + String.format("%02x", crc_calc[0]) + String.format("%02x", crc_calc[1]));
            return false;
        }
        
        
        
        return true;
    }
    
    public static boolean versionPacketIsValid(List<Byte> buffer)
    {
        if (buffer == null ) return false;
        
        if (buffer.size()<3)
        {
            Log.v(TAG, "versionPacketIsValid() - buffer size < 3");
            return false;
        }
        Log.v(TAG, "versionPacketIsValid() - version " + String.format("%02x", buffer.get(2)));
        // The byte at index 2 must equal the single VERSION byte 0x01.
        return buffer.get(2) == VERSION[0];
    }
    
    /**
     * Returns true when the buffer holds at least the declared total and that total is no more
     * than 4096. A declared total of 5000 fails even if all 5000 bytes are present.
     */
    public static boolean totalLengthPacketIsValid(List<Byte> buffer)
    {
        if (buffer == null ) return false;
        
        if (buffer.size()<7)
        {
            return false;
        }
        
        byte a = buffer.get(5);
        byte b = buffer.get(6);
    
        int total = ((a << 8) & 0xff00) | (b & 0xff);
        Log.v(TAG, "totalLengthPacketIsValid() - buff: " + buffer.size() + " == total: " + total);
        return buffer.size() >= total && total<=MAX_PACKET_LENGTH;
    }
    
    @Nullable
    public static List<Byte> getPacketPayload(List<Byte> buffer)
    {
        if (buffer == null ) return null;
        
        if (buffer.size() < 9)
        {
            return null;
        }
    
        List<Byte> bufferout = new ArrayList<>();
        int size = buffer.size();
    
        byte a = buffer.get(5);
        byte b = buffer.get(6);
        
        // Masking after the OR keeps 16 bits even when byte a is negative and (a << 8) is
        // sign-extended.
        int total = ((a << 8) | (b & 0xff)) & 0xFFFF;
        for (int i = 8; i < total - 2; i++)
        {
            if (i >= size) break;
            bufferout.add(buffer.get(i));
        }
        
        if (bufferout.size() > 0)
            return bufferout;
        
        return null;
    }
    
}
