/*
 * Rebuilds one framed packet from byte chunks that may arrive in any number of pieces, and reports
 * the outcome through an optional callback. addChunk() appends the bytes and waits until Protocol
 * finds a packet start; from then on the buffer is the list Protocol returned and headerFound
 * stays true. Once the packet is complete, the CRC, version and total-length checks run in that
 * order, then the payload is extracted. The first failure calls onBleResponseFail, while success
 * stores the payload for getPayload() and calls onBleResponseSuccess.
 */
package com.selvitra.deeplog.models.ble;

import android.util.Log;

import com.selvitra.deeplog.models.Protocol;

import java.util.ArrayList;
import java.util.List;

public class BleResponse {

	private static final String TAG = "BleResponse";

	private List<Byte> responseBuffer = new ArrayList<>();
	private List<Byte> payload = null;

	private boolean headerFound = false;

	private BleResponseCallbacks callbacks = null;

	public BleResponse() {

	}

	/**
	 * Clears only the collected bytes; headerFound, payload and the callback keep their values.
	 */
	public void empty() {
		this.responseBuffer.clear();
	}

	public void addChunk(byte[] chunkBuffer) {
		for (byte chunkByte : chunkBuffer) {
			this.responseBuffer.add(chunkByte);
		}

		// Until a start is found, each chunk makes Protocol scan the whole buffer again from the
		// beginning.
		if (!this.headerFound) {
			List<Byte> eventualMessage = Protocol.getPacketFromStart(this.responseBuffer);
			if (eventualMessage == null) {
				// nothing to do
			} else {
				this.headerFound = true;
				this.responseBuffer = eventualMessage;
			}
		}

		if (!this.headerFound) {
			return;
		}

		// An incomplete packet returns quietly to wait for more chunks, and no callback fires.
		if (!Protocol.checkCompletePacket(this.responseBuffer)) {
			return;
		}

		if (!Protocol.crcPacketIsValid(this.responseBuffer)) {
			Log.e(TAG, "addChunk() - CRC is not valid");
			this.invalidResponse();
			return;
		}

		if (!Protocol.versionPacketIsValid(this.responseBuffer)) {
			Log.e(TAG, "addChunk() - protocol version is not valid");
			this.invalidResponse();
			return;
		}

		if (!Protocol.totalLengthPacketIsValid(this.responseBuffer)) {
			Log.e(TAG, "addChunk() - total length is not valid");
			this.invalidResponse();
			return;
		}

		List<Byte> responsePayload = Protocol.getPacketPayload(this.responseBuffer);
		if (responsePayload == null) {
			Log.e(TAG, "addChunk() - invalid payload");
			this.invalidResponse();
			return;
		}

		this.validResponse(responsePayload);
	}

	public List<Byte> getPayload() {
		return this.payload;
	}

	private void invalidResponse() {
		Log.e(TAG, "invalidResponse()");
		if (this.callbacks != null) {
			this.callbacks.onBleResponseFail();
		}
	}

	private void validResponse(List<Byte> payload) {
		Log.i(TAG, "validResponse()");
		this.payload = payload;
		if (this.callbacks != null) {
			this.callbacks.onBleResponseSuccess(payload);
		}
	}

	public void registerCallbacks(BleResponseCallbacks bleResponseCallbacks) {
		this.callbacks = bleResponseCallbacks;
	}

	public void unregisterCallbacks() {
		this.callbacks = null;
	}

	public interface BleResponseCallbacks {
		void onBleResponseSuccess(List<Byte> payload);
		void onBleResponseFail();
	}
}
