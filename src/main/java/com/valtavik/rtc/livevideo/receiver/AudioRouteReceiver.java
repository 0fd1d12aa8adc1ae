/*
 * Turns system broadcasts about the Bluetooth adapter turning off, Bluetooth headset profile
 * connection and wired headset plugging into two route codes, and passes them to
 * AudioRender.onAudioRouteChanged on every broadcast. Each code is -1 when the intent says nothing
 * about that route, 0 for disconnected and 1 for connected. The three branches match different
 * actions, so at most one branch sets a code for a given intent.
 */
package com.valtavik.rtc.livevideo.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtavik.rtc.livevideo.audio.AudioRender;
import com.valtavik.rtc.livevideo.common.Logging;

public class AudioRouteReceiver extends BroadcastReceiver {
    private static final String TAG = AudioRouteReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // -1 stays in place whenever this intent carries no information about the route.
        int bluetoothConnectState = -1;
        int headsetConnectState = -1;
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Only STATE_OFF is handled, so turning on and the transitional states leave the
            // Bluetooth code at -1.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                case BluetoothAdapter.STATE_OFF:
                    // bluetooth is off
                    Logging.i(TAG, "bluetooth off");
                    bluetoothConnectState = 0;
                    break;
            }
        }

        // A failure here is printed and leaves the Bluetooth code unchanged; for example, the
        // default adapter is null on a device without Bluetooth.
        try {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // The state is read from the adapter rather than from the intent's extras. 0 is
                // STATE_DISCONNECTED, and every other state, including connecting or
                // disconnecting, counts as connected.
                int profileState = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
                if (0 == profileState) {
                    bluetoothConnectState = 0;
                    Logging.e(TAG, "blue tooth disconnected");
                } else {
                    bluetoothConnectState = 1;
                    Logging.e(TAG, "blue tooth connected");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The "state" extra is 0 when unplugged and 1 when plugged; any other value leaves the
            // headset code at -1.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    Logging.i(TAG, "headset not connected");
                    headsetConnectState = 0;
                } else if (intent.getIntExtra("state", 0) == 1) {
                    Logging.i(TAG, "headset connected");
                    headsetConnectState = 1;
                }
            }
        }
        // This call runs for every action, so an unrecognized action reaches AudioRender as -1,
        // -1.
        AudioRender.onAudioRouteChanged(headsetConnectState, bluetoothConnectState);
    }
}
