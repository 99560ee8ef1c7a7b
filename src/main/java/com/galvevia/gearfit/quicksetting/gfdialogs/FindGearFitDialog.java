package com.galvevia.gearfit.quicksetting.gfdialogs;

import android.content.Context;
import android.graphics.Color;

import com.samsung.android.sdk.cup.ScupButton;
import com.samsung.android.sdk.cup.ScupDialog;
import com.galvevia.gearfit.quicksetting.MainActivity;
import com.galvevia.gearfit.quicksetting.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one full-size stop button that blinks between red and white every 300 ms, vibrating on
 * each tick, until the timer is cancelled.
 */
public class FindGearFitDialog extends ScupDialog {

    private Timer mTimer;
    private ScupButton mStopButton;
    private boolean mIsRed = true;
    private MainActivity.PlaceholderFragment.OnStopClickListener mListener;
    private volatile boolean mIsFinish = true;

    public FindGearFitDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        setBackEnabled(false);
        setWidgetAlignment(3);

        mStopButton = new ScupButton(this);
        mStopButton.setWidth(-1);
        mStopButton.setHeight(-1);
        mStopButton.setMargin(0, 3, 0, 0);
        mStopButton.setIcon(R.drawable.find_btn_stop_red);
        mStopButton.show();
        mStopButton.setClickListener(new ScupButton.ClickListener() {
            @Override
            public void onClick(ScupButton button) {
                cancelTimer();
                // mIsFinish is false only while a blink step is drawing, so a click then cancels
                // the timer without calling onStop.
                if(mListener != null && mIsFinish) {
                    mListener.onStop();
                }
            }
        });

        // Blink the stop button and vibrate until stopped
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Ticks before the button and the dialog report positive ids do nothing and leave
                // mIsFinish as it was.
                if(mStopButton == null || mStopButton.getId() <= 0 || getId() <= 0)
                    return;
                // Cleared once the ids are positive and set again only after the redraw, so it
                // stays false while a blink step is drawing.
                mIsFinish = false;

                vibrate(5);
                if(mIsRed) {
                    mStopButton.setBackgroundColor(Color.RED);
                    mStopButton.setIcon(R.drawable.find_btn_stop_white);
                } else {
                    mStopButton.setBackgroundColor(Color.WHITE);
                    mStopButton.setIcon(R.drawable.find_btn_stop_red);
                }
                update();
                // Flip after drawing so the next tick shows the other colour; the first tick, at 0
                // ms, draws a red background with the white icon.
                mIsRed = !mIsRed;
                mIsFinish = true;
            }

        }, 0, 300);
    }

    /**
     * Nulling mTimer makes repeated calls, and the lifecycle methods that check it, skip the
     * cancel.
     */
    public void cancelTimer() {
        if ( mTimer != null ) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onCreateFailed(String errorMsg) {
        cancelTimer();
        if ( mListener != null ) {
            mListener.onCreatedFail();
        }

        super.onCreateFailed(errorMsg);
    }

    public void setOnClickListener(MainActivity.PlaceholderFragment.OnStopClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPause() {
        if ( mTimer != null ) {
            mTimer.cancel();
            mTimer = null;
        }
        // Pausing is reported as a stop even when the button was never clicked.
        if ( mListener != null ) {
            mListener.onStop();
        }
        super.onPause();
    }

    @Override
    public void finish() {
        if ( mTimer != null ) {
            mTimer.cancel();
            mTimer = null;
        }

        // Wait until the last blink step has completed
        while(true) {
            if(mIsFinish)
                break;
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        if ( mTimer != null ) {
            mTimer.cancel();
            mTimer = null;
        }

        super.onDestroy();
    }
}
