/*
 * Shows a quick-settings dialog of six toggle buttons and a battery label, and hands each toggle
 * to QuickSettingService, except master sync, which this class flips directly through
 * ContentResolver. The service reads device state at creation, and afterwards pushes changes back
 * through the set*ButtonState methods and changeBatteryLevel, each of which changes an icon and
 * calls update() to redraw. Every setter returns early if onCreate has not yet built its widget.
 * updateLayout gives all widgets one shared width and height chosen by orientation, at creation
 * and on every screen change. The flashlight uses isLightTurning to ignore taps until its new
 * state is reported back.
 */
package com.galvevia.gearfit.quicksetting.gfdialogs;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.samsung.android.sdk.cup.ScupButton;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;
import com.galvevia.gearfit.quicksetting.QuickSettingService;
import com.galvevia.gearfit.quicksetting.R;

public class QuickSettingDialog extends ScupDialog {

    /**
     * Handle button clicks
     */
    private final ScupButton.ClickListener mOnClickListener = new ScupButton.ClickListener() {
        @Override
        public void onClick(ScupButton button) {
            if (button == mWifiButton)
                mService.toggleWifi();
            else if (button == mRingerButton)
                mService.toggleRingerMode();
            else if (button == mDataButton)
                mService.toggleData();
            else if (button == mLightButton) {
                // A tap while a flashlight toggle is still pending is dropped. The flag is cleared
                // only in setLightButtonState, so taps stay ignored until the service reports the
                // new state back.
                if ( isLightTurning ) return;
                isLightTurning = true;
                mService.toggleFlashlight();
            } else if (button == mWifiAPButton)
                mService.toggleWifiAP();
        }
    };
    /**
     * Besides the toggle calls, the dialog reads the service's public mBatteryLevel and
     * mScupDevice fields directly.
     */
    private final QuickSettingService mService;
    private ScupButton mWifiButton;
    private ScupButton mRingerButton;
    private ScupButton mSyncButton;
    private ScupButton mDataButton;
    private ScupButton mLightButton;
    private ScupButton mWifiAPButton;

    private ScupLabel mBatteryLabel;

    private QuickSettingService.OnGearFitListener mGearFitListener;

    /**
     * Every widget gets this same pair, recomputed by updateLayout: 25 and -1, swapped between
     * width and height by orientation.
     */
    private int mWidgetWidth;
    private int mWidgetHeight;

    /**
     * Set by a flashlight tap and cleared by setLightButtonState, so it spans the round trip
     * through the service.
     */
    private boolean isLightTurning = false;

    /**
     * Creates a new Quick Setting dialog.
     *
     * @param context the context
     * @param service the quick setting service
     */
    public QuickSettingDialog(Context context, QuickSettingService service) {
        super(context);

        mService = service;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        setBackEnabled(true);
        setWidgetAlignment(3);

        mWifiButton = new ScupButton(this);
        // The icon reflects the service's state only at creation time; later changes arrive
        // through setWifiButtonState.
        if (mService.isWifiEnabled()) {
            mWifiButton.setIcon(R.drawable.wt_icon_wifi_on);
        } else {
            mWifiButton.setIcon(R.drawable.wt_icon_wifi_off);
        }
        mWifiButton.show();
        mWifiButton.setClickListener(mOnClickListener);

        mRingerButton = new ScupButton(this);
        setSoundButtonState(mService.getRingerMode());
        mRingerButton.show();
        mRingerButton.setClickListener(mOnClickListener);

        // The button is created even when it is not shown, because updateLayout sizes mDataButton
        // without a null check.
        mDataButton = new ScupButton(this);
        // The hidden ConnectivityManager methods behind this button exist only before 5.0.
        if (mService.isAndroidBelowL()) {
            setDataButtonState(mService.getMobileDataEnabled());
            mDataButton.show();
            mDataButton.setClickListener(mOnClickListener);
        }

        mSyncButton = new ScupButton(this);
        if (ContentResolver.getMasterSyncAutomatically()) {
            mSyncButton.setIcon(R.drawable.wt_icon_sync_on);
        } else {
            mSyncButton.setIcon(R.drawable.wt_icon_sync_off);
        }
        mSyncButton.show();
        mSyncButton.setClickListener(new ScupButton.ClickListener() {
            @Override
            public void onClick(ScupButton button) {
                // The current master-sync value is read and its negation is written. This listener
                // does not change the icon; after creation the icon changes only through
                // setSyncButtonState.
                if (ContentResolver.getMasterSyncAutomatically()) {
                    ContentResolver.setMasterSyncAutomatically(false);
                } else {
                    ContentResolver.setMasterSyncAutomatically(true);
                }

                update();
            }
        });

        mLightButton = new ScupButton(this);
        // The flashlight icon always starts as off; the service is not asked for its state here.
        mLightButton.setIcon(R.drawable.wt_icon_flashlight_off);
        mLightButton.show();
        mLightButton.setClickListener(mOnClickListener);

        mWifiAPButton = new ScupButton(this);
        setWifiAPButtonState(mService.isWifiAPEnable());
        mWifiAPButton.show();
        mWifiAPButton.setClickListener(mOnClickListener);

        mBatteryLabel = new ScupLabel(this);
        mBatteryLabel.setIconPosition(3);
        mBatteryLabel.setIcon(R.drawable.wt_list_battery_100);
        // The 100 icon and this text are only initial values; changeBatteryLevel below replaces
        // the icon with the right bucket for the same level.
        mBatteryLabel.setText(mService.mBatteryLevel + "%");
        mBatteryLabel.show();

        // This must come after every widget is created, since updateLayout dereferences each one
        // unchecked.
        updateLayout(getScreenWidth(), getScreenHeight());

        changeBatteryLevel(mService.mBatteryLevel);
    }

    @Override
    protected void onScreenChanged(float width, float height, int gravity, int orientation) {
        updateLayout(width, height);

        super.onScreenChanged(width, height, gravity, orientation);
    }

    private void updateLayout(float width, float height) {

        // With a width of 432 and a height of 128, width > height, so each widget gets width 25
        // and height -1; with the sizes swapped, each gets width -1 and height 25.
        if (width > height) // landscape
        {
            mWidgetWidth = 25;
            mWidgetHeight = -1;

            mBatteryLabel.setMargin(0, 0, 0, 0);
        } else // portrait
        {
            mWidgetWidth = -1;
            mWidgetHeight = 25;

            // The bottom margin is applied only on devices with a version code below 4. Landscape
            // resets it to zero, so on other versions a return to portrait keeps the zero margin.
            if ( mService.mScupDevice.getVersionCode() < 4 ) {
                mBatteryLabel.setMargin(0, 0, 0, 60);
            }
        }

        mWifiButton.setWidth(mWidgetWidth);
        mWifiButton.setHeight(mWidgetHeight);
        mRingerButton.setWidth(mWidgetWidth);
        mRingerButton.setHeight(mWidgetHeight);
        mDataButton.setWidth(mWidgetWidth);
        mDataButton.setHeight(mWidgetHeight);
        mSyncButton.setWidth(mWidgetWidth);
        mSyncButton.setHeight(mWidgetHeight);
        mLightButton.setWidth(mWidgetWidth);
        mLightButton.setHeight(mWidgetHeight);
        mWifiAPButton.setWidth(mWidgetWidth);
        mWifiAPButton.setHeight(mWidgetHeight);

        mBatteryLabel.setWidth(mWidgetWidth);
        mBatteryLabel.setHeight(mWidgetHeight);
    }

    /**
     * Updates the battery level indicator.
     */
    public void changeBatteryLevel(int level) {
        // Called by the service as the level changes; before onCreate there is no label, so the
        // call is ignored.
        if ( mBatteryLabel == null ) return;

        // Each case range maps to the icon named for its upper bound. For example, a level of 42
        // falls in 35 to 49 and gets wt_list_battery_49.
        switch (level) {
            // level 0~4%
            // show battery-4 icon
            case 0: case 1: case 2: case 3: case 4:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_4);
                break;

            // level 5~10%
            // show battery-10 icon
            case 5: case 6: case 7: case 8: case 9: case 10:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_10);
                break;

            // level 11~20%
            // show battery-20 icon
            case 11: case 12: case 13: case 14: case 15:
            case 16: case 17: case 18: case 19: case 20:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_20);
                break;

            // level 21~34%
            // show battery-34 icon
            case 21: case 22: case 23: case 24: case 25:
            case 26: case 27: case 28: case 29: case 30:
            case 31: case 32: case 33: case 34:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_34);
                break;

            // level 35~49%
            // show battery-49 icon
            case 35: case 36: case 37: case 38: case 39:
            case 40: case 41: case 42: case 43: case 44:
            case 45: case 46: case 47: case 48: case 49:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_49);
                break;

            // level 50~64%
            // show battery-64 icon
            case 50: case 51: case 52: case 53: case 54:
            case 55: case 56: case 57: case 58: case 59:
            case 60: case 61: case 62: case 63: case 64:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_64);
                break;

            // level 65~79%
            // show battery-79 icon
            case 65: case 66: case 67: case 68: case 69:
            case 70: case 71: case 72: case 73: case 74:
            case 75: case 76: case 77: case 78: case 79:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_79);
                break;

            // level 80~94%
            // show battery-94 icon
            case 80: case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88: case 89:
            case 90: case 91: case 92: case 93: case 94:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_94);
                break;

            // level 95~100%
            // show battery-100 icon
            case 95: case 96: case 97: case 98: case 99: case 100:
                mBatteryLabel.setIcon(R.drawable.wt_list_battery_100);
                break;

            default:
                // An out-of-range level such as 101 or -1 keeps the previous icon, but the text
                // below still shows it, for example "101%".
                Log.d("QuickSettingDialog", "Battery level is out of scope (0-100)! Level = " + level);
                break;
        }

        mBatteryLabel.setText(level + "%");
        update();
    }

    /**
     * Sets the ringer button state.
     */
    public void setSoundButtonState(int state) {
        if ( mRingerButton == null ) return;

        // A value other than these three constants leaves the icon unchanged, though update()
        // still runs.
        if (state == AudioManager.RINGER_MODE_NORMAL) {
            mRingerButton.setIcon(R.drawable.wt_icon_silent_off);
        } else if (state == AudioManager.RINGER_MODE_VIBRATE) {
            mRingerButton.setIcon(R.drawable.wt_icon_silent_mode_on_on);
        } else if (state == AudioManager.RINGER_MODE_SILENT) {
            mRingerButton.setIcon(R.drawable.wt_icon_silent_on);
        }

        update();
    }

    /**
     * Sets the WiFi button state.
     */
    public void setWifiButtonState(boolean enabled) {
        if ( mWifiButton == null ) return;

        if (!enabled) {
            mWifiButton.setIcon(R.drawable.wt_icon_wifi_off);
        } else {
            mWifiButton.setIcon(R.drawable.wt_icon_wifi_on);
        }

        update();
    }

    /**
     * Sets the sync button state.
     */
    public void setSyncButtonState(boolean enabled) {
        if ( mSyncButton == null ) return;

        if (enabled) {
            mSyncButton.setIcon(R.drawable.wt_icon_sync_on);
        } else {
            mSyncButton.setIcon(R.drawable.wt_icon_sync_off);
        }

        update();
    }

    /**
     * Sets the data button state.
     */
    public void setDataButtonState(boolean enabled) {
        if ( mDataButton == null ) return;

        if (enabled) {
            mDataButton.setIcon(R.drawable.wt_icon_data_connection_on);
        } else {
            mDataButton.setIcon(R.drawable.wt_icon_data_connection_off);
        }

        update();
    }

    /**
     * Sets the flashlight button state.
     */
    public void setLightButtonState(boolean enabled) {
        if ( mLightButton == null ) return;

        if (enabled) {
            mLightButton.setIcon(R.drawable.wt_icon_flashlight_on);
        } else {
            mLightButton.setIcon(R.drawable.wt_icon_flashlight_off);
        }

        update();

        // Cleared only after the redraw, which re-enables flashlight taps in mOnClickListener.
        // This happens whether the state came from a toggle or from elsewhere.
        isLightTurning = false;
    }

    /**
     * Same pattern as the other setters: no-op before onCreate, otherwise it swaps the hotspot
     * icon and redraws.
     */
    public void setWifiAPButtonState(boolean enabled) {
        if ( mWifiAPButton == null ) return;

        if (enabled) {
            mWifiAPButton.setIcon(R.drawable.wt_icon_wifihotspot_on);
        } else {
            mWifiAPButton.setIcon(R.drawable.wt_icon_wifihotspot_off);
        }

        update();
    }

    public void displayToast(String message) {
        showToast(message, 0);
    }

    @Override
    protected void onDestroy() {
        // The listener is notified only after the base class has finished its own teardown, and
        // only if setListener was called first.
        super.onDestroy();

        if ( mGearFitListener != null )
            mGearFitListener.onDestroy();
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and null turns off the
     * destroy notification.
     */
    public void setListener(QuickSettingService.OnGearFitListener listener) {
        mGearFitListener = listener;
    }
}
