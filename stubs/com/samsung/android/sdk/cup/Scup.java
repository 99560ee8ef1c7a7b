/*
 * Stand-in for Samsung's CUP SDK and the Gear Fit behind it, which can't be had here: not the real
 * SDK. It is written from the app's own calls only, so that the app builds and runs under Robolectric.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Starts the SDK. It runs only on Samsung's phones; once it has started, the stand-in watch counts
 * as connected to the application that started it.
 */
public class Scup {

    private static Context sConnectedApplication;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not a Samsung device.",
                    SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }

        sConnectedApplication = context.getApplicationContext();
    }

    static boolean isConnected(Context context) {
        return sConnectedApplication != null && sConnectedApplication == context.getApplicationContext();
    }
}
