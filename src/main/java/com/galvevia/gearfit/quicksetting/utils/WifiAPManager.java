package com.galvevia.gearfit.quicksetting.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads and toggles the Wi-Fi hotspot through WifiManager's hidden methods, reached by reflection.
 * Where they are missing (newer releases, SDK 35 among them, have no setWifiApEnabled), a read
 * gives false and a toggle only logs.
 */
public class WifiAPManager {

    private static final String TAG = WifiAPManager.class.getSimpleName();

    private final WifiManager mWifiManager;

    public WifiAPManager(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    // Gets the current Wi-Fi AP radio state.
    public boolean isApOn() {
        try {
            Method isWifiApEnabledMethod = mWifiManager.getClass().getMethod("isWifiApEnabled");
            return (boolean) isWifiApEnabledMethod.invoke(mWifiManager);

        } catch (Exception e) {
            Log.w(TAG, "Can't read the Wi-Fi AP state.", e);
            return false;
        }
    }

    // Enables or disables the Wi-Fi AP.
    public void toggleApState() {
        try {
            Method setWifiApEnabledMethod = mWifiManager.getClass()
                    .getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setWifiApEnabledMethod.invoke(mWifiManager, null, !isApOn());

        } catch (Exception e) {
            Log.w(TAG, "Can't toggle the Wi-Fi AP.", e);
        }
    }
}
