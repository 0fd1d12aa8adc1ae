package com.valtavik.rtc.livevideo.network;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The hardware address of the device's Wi-Fi interface, as text.
 */
public class MacAddressProvider {
    /** What Android itself reports when the address is hidden or there is no such interface. */
    private static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    /**
     * Never null: UNKNOWN_MAC when no wlan0 interface with an address can be read.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(String.format("%02X:", b));
                }
                return sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            // fall through to the unknown address
        }
        return UNKNOWN_MAC;
    }
}
