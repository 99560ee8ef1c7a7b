/*
 * Stand-in for Samsung's CUP SDK and the Gear Fit behind it, which can't be had here: not the real
 * SDK. It is written from the app's own calls only, so that the app builds and runs under Robolectric.
 */
package com.samsung.android.sdk;

/**
 * Thrown by Scup.initialize when the SDK can't run on this phone; getType() tells why.
 */
public class SsdkUnsupportedException extends Exception {

    public static final int VENDOR_NOT_SUPPORTED = 0;
    public static final int LIBRARY_NOT_INSTALLED = 1;
    public static final int LIBRARY_UPDATE_IS_REQUIRED = 2;

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
