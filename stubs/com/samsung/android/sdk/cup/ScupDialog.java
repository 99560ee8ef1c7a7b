/*
 * Stand-in for Samsung's CUP SDK and the Gear Fit behind it, which can't be had here: not the real
 * SDK. It is written from the app's own calls only, so that the app builds and runs under Robolectric.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A dialog on the watch. The watch creates it after the constructor returns, on the main looper:
 * then it gets a positive id and onCreate runs, or, with no watch connected, onCreateFailed runs and
 * the id stays -1. finish() runs onDestroy and takes the id back.
 */
public class ScupDialog {

    // The stand-in watch's screen, landscape.
    private static final int SCREEN_WIDTH = 432;
    private static final int SCREEN_HEIGHT = 128;

    // Ids on the watch, shared by dialogs and widgets.
    private static int sNextId = 1;

    private final Context mContext;
    private volatile int mId = -1;
    private boolean mBackEnabled;
    private int mWidgetAlignment;
    // How long the watch has vibrated for this dialog, in ms.
    private volatile int mVibratedMillis;

    public ScupDialog(Context context) {
        mContext = context;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Scup.isConnected(mContext)) {
                    mId = nextId();
                    onCreate();
                } else {
                    onCreateFailed("No Gear Fit is connected.");
                }
            }
        });
    }

    static synchronized int nextId() {
        return sNextId++;
    }

    public int getId() {
        return mId;
    }

    public void finish() {
        onDestroy();
        mId = -1;
    }

    // The watch draws the dialog's widgets as they are when this is called.
    public void update() {
    }

    public void setBackEnabled(boolean enabled) {
        mBackEnabled = enabled;
    }

    public void setWidgetAlignment(int alignment) {
        mWidgetAlignment = alignment;
    }

    public int getScreenWidth() {
        return SCREEN_WIDTH;
    }

    public int getScreenHeight() {
        return SCREEN_HEIGHT;
    }

    public void showToast(String text, int duration) {
        Toast.makeText(mContext, text, duration).show();
    }

    public void vibrate(int millis) {
        mVibratedMillis += millis;
    }

    protected void onCreate() {
    }

    protected void onCreateFailed(String errorMsg) {
    }

    protected void onScreenChanged(float width, float height, int gravity, int orientation) {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }
}
