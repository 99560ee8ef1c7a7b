/*
 * Stand-in for Samsung's CUP SDK and the Gear Fit behind it, which can't be had here: not the real
 * SDK. It is written from the app's own calls only, so that the app builds and runs under Robolectric.
 */
package com.samsung.android.sdk.cup;

/**
 * A button on the watch; a tap on it, once shown, calls its ClickListener.
 */
public class ScupButton extends ScupWidget {

    private volatile int mBackgroundColor;
    private ClickListener mClickListener;

    public ScupButton(ScupDialog dialog) {
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    // The watch's tap on the button.
    void tap() {
        if (getId() > 0 && mClickListener != null)
            mClickListener.onClick(this);
    }

    public interface ClickListener {
        void onClick(ScupButton button);
    }
}
