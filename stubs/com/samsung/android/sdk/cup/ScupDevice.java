/*
 * Stand-in for Samsung's CUP SDK and the Gear Fit behind it, which can't be had here: not the real
 * SDK. It is written from the app's own calls only, so that the app builds and runs under Robolectric.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The connected watch. Its listener hears, on the main looper, that the watch connects and is ready.
 */
public class ScupDevice {

    // The stand-in watch's software version.
    private static final int VERSION_CODE = 3;

    public ScupDevice(Context context, final ConnectionListener listener) {
        if (!Scup.isConnected(context))
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConnect();
                listener.onReady();
            }
        });
    }

    public int getVersionCode() {
        return VERSION_CODE;
    }

    public interface ConnectionListener {
        void onConnect();

        void onDisconnect();

        void onReady();
    }
}
