/*
 * Stand-in for Samsung's CUP SDK and the Gear Fit behind it, which can't be had here: not the real
 * SDK. It is written from the app's own calls only, so that the app builds and runs under Robolectric.
 */
package com.samsung.android.sdk.cup;

/**
 * A label on the watch: an icon beside a text.
 */
public class ScupLabel extends ScupWidget {

    private int mIconPosition;
    private volatile String mText;

    public ScupLabel(ScupDialog dialog) {
    }

    public void setIconPosition(int position) {
        mIconPosition = position;
    }

    public void setText(String text) {
        mText = text;
    }
}
