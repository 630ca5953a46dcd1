/*
 * Drives the BLE screens through a refused location permission, Bluetooth being switched off and a
 * long stay in the background, checking the intents handed to the system and the connection state.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.host.Host;
import com.selvitra.deeplog.managers.BleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseBleActivityTest {

    /**
     * True when any intent the host recorded as handed to the system carries the given action; the
     * order and count of intents do not matter.
     */
    private static boolean handedOver(Host host, String action) {
        for (Intent intent : host.handedOver) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRefusedLocationPermissionBringsTheDialogToTheAppSettings() {
        Host host = new Host(false);
        // The stored sign-in, valid for an hour, lets the pairing screen start without asking for
        // a sign-in.
        StoredSignIn.store(host.app, "token", "refresh", StoredSignIn.now() + 3600);
        AppCompatActivity pairing = (AppCompatActivity) host.launch(PairingActivity.class);

        host.answerPermissionRequest(false);

        // The refusal shows a dialog fragment tagged "implore"; its positive button opens the
        // app's details settings, which the 200 ms run lets through.
        DialogFragment implore = (DialogFragment) pairing.getSupportFragmentManager().findFragmentByTag("implore");
        ((AlertDialog) implore.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofMillis(200));
        assertTrue(handedOver(host, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
    }

    @Test
    public void bluetoothTurnedOffMakesTheAppAskToTurnItOn() throws Exception {
        PairedApp paired = new PairedApp();
        paired.startPairing();
        paired.host.run(Duration.ofSeconds(1));

        paired.host.turnBluetoothOff();

        assertTrue(handedOver(paired.host, BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Test
    public void twoMinutesInTheBackgroundDisconnectTheDevice() throws Exception {
        PairedApp paired = new PairedApp();
        paired.pair();

        paired.host.leaveApp();
        // The application's background timer starts on the pause that BaseLifeCycleActivity
        // reports; 119 seconds is just short of two minutes and 121 in all is just past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(BleManager.CONNECTION_STATE_CONNECTED, paired.bleManager().connection_state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BleManager.CONNECTION_STATE_DISCONNECTED, paired.bleManager().connection_state);
    }
}
