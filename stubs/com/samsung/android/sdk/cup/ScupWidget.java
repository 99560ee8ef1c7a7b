/*
 * Stand-in for Samsung's CUP SDK and the Gear Fit behind it, which can't be had here: not the real
 * SDK. It is written from the app's own calls only, so that the app builds and runs under Robolectric.
 */
package com.samsung.android.sdk.cup;

/**
 * What a button and a label on the watch have in common. show() puts the widget on the dialog and
 * gives it a positive id.
 */
abstract class ScupWidget {

    private volatile int mId = -1;
    private volatile int mIcon;
    private int mWidth;
    private int mHeight;
    private int[] mMargin = new int[4];

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setMargin(int left, int top, int right, int bottom) {
        mMargin = new int[]{left, top, right, bottom};
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }

    public void show() {
        mId = ScupDialog.nextId();
    }

    public int getId() {
        return mId;
    }
}
