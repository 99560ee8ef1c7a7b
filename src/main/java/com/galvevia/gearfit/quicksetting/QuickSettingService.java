/*
 * Runs a service that backs a quick-settings dialog created through the Scup SDK, toggling Wi-Fi,
 * the Wi-Fi hotspot, mobile data, the ringer mode and the flashlight, and reporting battery level.
 * onCreate sets up the SDK, the dialog and the system managers, then registers broadcast receivers
 * and starts a sync-polling timer. Together these push system state changes into the dialog. Each
 * push to the dialog is skipped unless the dialog exists and reports a positive id. Callers get
 * the instance through the local binder and call the toggle methods directly. onDestroy undoes the
 * timer, camera and receiver setup.
 */
package com.galvevia.gearfit.quicksetting;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.cup.Scup;
import com.samsung.android.sdk.cup.ScupDevice;
import com.galvevia.gearfit.quicksetting.gfdialogs.QuickSettingDialog;
import com.galvevia.gearfit.quicksetting.utils.WifiAPManager;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lives only as long as onCreate's setup holds; if SDK initialisation fails the service stops
 * itself before any manager, receiver or timer exists.
 */
public class QuickSettingService extends Service {

    private static final String TAG = QuickSettingService.class.getSimpleName();

    /**
     * Created in onCreate after the SDK initialises; its connection callbacks do nothing.
     */
    public ScupDevice mScupDevice;

    private static final String NOTIFICATION_CHANNEL_NAME = "GearFitQuickSettingService";
    private static final String NOTIFICATION_CHANNEL_ID = "com.galvevia.gearfit.quicksetting";

    /**
     * Last battery percentage sent to the dialog, starting at 0, so a first reading of 0 is never
     * forwarded.
     */
    public int mBatteryLevel;

    /**
     * Handed out by onBind so clients in the same process can reach this service object.
     */
    private final MyBinder mBinder = new MyBinder();
    private ConnectivityManager mConnectivityManager;
    private AudioManager mAudioManager;
    private boolean mMobileDataEnabled;

    /**
     * Receives all state pushes; calls to it are gated on a positive getId().
     */
    private QuickSettingDialog mQuickSettingDialog;
    private WifiManager mWifiManager;
    private CameraManager mCamManager;
    private String mCameraId;
    private Timer mTimer;
    /**
     * Last master-sync value pushed to the dialog; starts false, so the timer pushes only when
     * sync is on or changes.
     */
    private boolean mCurrentSync;
    /**
     * Legacy camera used below API 23; held open while the torch is on and released when it goes
     * off.
     */
    private Camera mCamera;
    /**
     * Updated only after the torch change succeeds, so it reflects the last applied state rather
     * than the last request.
     */
    private boolean mFlashLightOn = false;
    private WifiAPManager mWifiAPManager;

    // Wifi AP state.
    public static final int WIFI_AP_STATE_DISABLING = 10;
    /**
     * Values compared against the integer "wifi_state" extra of the hotspot broadcast in
     * mWifiAPStateReceiver.
     */
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;

    @Override
    public void onCreate() {
        super.onCreate();

        // Modulo keeps the id in 0 to 9999; for example a clock reading ending in ...1234567 ms
        // gives 4567.
        int notificationId = (int) (System.currentTimeMillis() % 10000);

        // A foreground notification with its channel is posted only on API 26 and above; older
        // versions run as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Minimum importance keeps the persistent notification from making sound or showing in
            // the status bar.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            Notification.Builder notif = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Gear Fit Quick Settings is running.")
                    .setOnlyAlertOnce(true)  // so when data is updated don't make sound and alert in android 8.0+
                    .setAutoCancel(true);    // clear notification after click

            startForeground(notificationId, notif.build());

        }

        Log.d(TAG, "Service onCreate()");

        // On any unsupported-SDK case a toast explains why, the service stops itself and returns,
        // so nothing below is created.
        Scup manager = new Scup();
        try {
            manager.initialize(QuickSettingService.this);
        } catch (SsdkUnsupportedException e) {
            if (e.getType() == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED) {
                Toast.makeText(QuickSettingService.this, "Your device is not Samsung device.", Toast.LENGTH_LONG).show();
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                Toast.makeText(QuickSettingService.this, "You should install Gear Fit Manager application first.", Toast.LENGTH_LONG).show();
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
                Toast.makeText(QuickSettingService.this, "The Gear Fit Manager need to be updated.", Toast.LENGTH_LONG).show();
            }

            stopSelf();

            return;
        }

        mScupDevice = new ScupDevice(this, new ScupDevice.ConnectionListener() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onReady() {
            }
        });

        // Finishes a dialog that is still showing and drops it before a new one is built.
        if (mQuickSettingDialog != null) {
            if (mQuickSettingDialog.getId() > 0)
                mQuickSettingDialog.finish();

            mQuickSettingDialog = null;
        }

        // The dialog receives this service so its buttons can call the toggle methods here.
        mQuickSettingDialog = new QuickSettingDialog(getApplicationContext(), QuickSettingService.this);
        // Lets the dialog cancel the sync-polling timer when it is torn down.
        mQuickSettingDialog.setListener(mOnGearFitListener);

        mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mConnectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mWifiAPManager = new WifiAPManager(getApplicationContext());
        // The same receiver is registered for both Wi-Fi state and ringer mode; each intent lacks
        // the other's extra, so that switch falls to its default and does nothing.
        registerReceiver(mStateChangedReceiver, new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(mStateChangedReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        registerReceiver(mBatteryChangeReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Hotspot state changes arrive under this action string, read as integer states 10 to 13.
        registerReceiver(mWifiAPStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));

        // Polls the master sync setting, which has no change broadcast.
        mTimer = new Timer();
        // First poll after 100 ms, then every 500 ms on the Timer's own thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skips polling while no dialog is shown, so a sync change in that window is
                // pushed on the next poll after the dialog appears.
                if (mQuickSettingDialog == null || mQuickSettingDialog.getId() <= 0)
                    return;

                // Flipping the cached value instead of reassigning works because both sides are
                // booleans: a mismatch always means the new value is the opposite.
                if (ContentResolver.getMasterSyncAutomatically() != mCurrentSync) {
                    mCurrentSync = !mCurrentSync;

                    mQuickSettingDialog.setSyncButtonState(mCurrentSync);
                }
            }
        }, 100, 500);
    }

    // Gets the current Wi-Fi AP radio state.
    public boolean isWifiAPEnable() {
        return mWifiAPManager.isApOn();
    }

    // Enables or disables the Wi-Fi AP.
    public void toggleWifiAP() {
        mWifiAPManager.toggleApState();
    }

    /**
     * Requests the opposite of the last applied state, then shows mFlashLightOn, which stays
     * unchanged if the attempt failed.
     */
    public void toggleFlashlight() {
        turnFlashlight(!mFlashLightOn);

        if (mQuickSettingDialog != null && mQuickSettingDialog.getId() > 0) {
            mQuickSettingDialog.setLightButtonState(mFlashLightOn);
        }
    }

    /**
     * On API 23 and above uses the torch API with no camera held; below that, opens the legacy
     * camera and keeps it open while the torch is lit.
     */
    private void turnFlashlight(final boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCamManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            mCameraId = null;

            try {
                // A back camera with flash ends the search at once; a front camera with flash is
                // only recorded, so a later back camera still wins. For ids "0" front-with-flash
                // and "1" back-with-flash, "1" is chosen.
                for (String id : mCamManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = mCamManager.getCameraCharacteristics(id);
                    int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // Returns true if camera is the back camera
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK
                            && characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                        mCameraId = id;

                        Log.d(TAG, "Back flash is available. CameraID = " + id);
                        break;
                    }
                    // If back camera is not available, the next step is to check if the front camera has a flashlight
                    if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                            && characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                        mCameraId = id;

                        Log.d(TAG, "Front flash is available. CameraID = " + id);
                    }
                }

                // Without a flash-capable camera the state flag is left as it was and the dialog
                // shows a toast.
                if (mCameraId != null) {
                    mCamManager.setTorchMode(mCameraId, on);

                    mFlashLightOn = on;
                } else {
                    Log.w(TAG, "Flash is not available.");

                    if (mQuickSettingDialog != null && mQuickSettingDialog.getId() > 0)
                        mQuickSettingDialog.displayToast("Flash is not available !");
                }
            } catch (CameraAccessException e) {
                if (mQuickSettingDialog != null && mQuickSettingDialog.getId() > 0)
                    mQuickSettingDialog.displayToast("Failed to use flash !");

                e.printStackTrace();
            }

        } else {

            // Reuses an already opened camera when turning the torch off, so the same instance is
            // released.
            if (mCamera == null) {
                try {
                    mCamera = Camera.open();

                } catch (Exception e) {
                    e.printStackTrace();

                    Log.d(TAG, "Camera FAIL!  " + e.toString());

                    if (mQuickSettingDialog != null && mQuickSettingDialog.getId() > 0)
                        mQuickSettingDialog.displayToast("Failed to use flash !");
                }
            }

            if (mCamera != null) {
                Camera.Parameters parameters;

                try {
                    parameters = mCamera.getParameters();
                } catch (RuntimeException e) {
                    if (mQuickSettingDialog != null && mQuickSettingDialog.getId() > 0)
                        mQuickSettingDialog.displayToast("Failed to use flash !");

                    e.printStackTrace();
                    return;
                }

                // A null flash mode means the camera has no flash; the camera is released at once
                // since the torch cannot be used.
                if (parameters.getFlashMode() == null) {
                    if (mQuickSettingDialog != null && mQuickSettingDialog.getId() > 0) {
                        mQuickSettingDialog.displayToast("Flash is not available !");
                    }

                    Log.d(TAG, "Flash is not available !");
                    mCamera.release();
                    mCamera = null;
                    return;
                }

                if (on) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                mCamera.setParameters(parameters);

                // Torch mode needs a running preview to light; turning it off also releases the
                // camera for other apps.
                if (on) {
                    mCamera.startPreview();
                } else {
                    mCamera.stopPreview();
                    mCamera.release();

                    mCamera = null;
                }

                mFlashLightOn = on;
            }
        }
    }

    private final BroadcastReceiver mWifiAPStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, final Intent intent) {
            final String action = intent.getAction();
            if (!"android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                return;
            }

            // Missing extra defaults to 0, which matches no state and is logged as unknown.
            int wifiState = intent.getIntExtra("wifi_state", 0);

            if (mQuickSettingDialog == null || mQuickSettingDialog.getId() <= 0) {
                Log.d(TAG, "Wifi AP State : " + wifiState);
                return;
            }

            // Only the settled states 11 and 13 update the button; the transitional states 10 and
            // 12 are logged only.
            switch (wifiState) {
                case WIFI_AP_STATE_DISABLING:
                    Log.d(TAG, "Wifi AP State : Disabling");
                    break;
                case WIFI_AP_STATE_DISABLED:
                    Log.d(TAG, "Wifi AP State : Disabled");
                    mQuickSettingDialog.setWifiAPButtonState(false);
                    break;
                case WIFI_AP_STATE_ENABLING:
                    Log.d(TAG, "Wifi AP State : Enabling");
                    break;
                case WIFI_AP_STATE_ENABLED:
                    Log.d(TAG, "Wifi AP State : Enabled");
                    mQuickSettingDialog.setWifiAPButtonState(true);
                    break;
                default:
                    Log.d(TAG, "Wifi AP State : Unknown");
                    break;
            }
        }
    };

    private final BroadcastReceiver mBatteryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mQuickSettingDialog == null || mQuickSettingDialog.getId() <= 0)
                return;

            // Missing level extra reads as 0; only a change from the cached level reaches the
            // dialog.
            int level = intent.getIntExtra("level", 0);
            if (mBatteryLevel != level) {
                mBatteryLevel = level;
                mQuickSettingDialog.changeBatteryLevel(mBatteryLevel);
            }
        }
    };

    private final BroadcastReceiver mStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mQuickSettingDialog == null || mQuickSettingDialog.getId() <= 0)
                return;

            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

            // Defaults to -1 when the intent is a Wi-Fi broadcast, which matches no case.
            int currentRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
            switch (currentRingerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    mQuickSettingDialog.setSoundButtonState(AudioManager.RINGER_MODE_SILENT);
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    mQuickSettingDialog.setSoundButtonState(AudioManager.RINGER_MODE_VIBRATE);
                    break;

                case AudioManager.RINGER_MODE_NORMAL:
                    mQuickSettingDialog.setSoundButtonState(AudioManager.RINGER_MODE_NORMAL);
                    break;
            }

            // Only the settled enabled and disabled states change the button; enabling, disabling
            // and unknown are ignored.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    mQuickSettingDialog.setWifiButtonState(true);
                    break;

                case WifiManager.WIFI_STATE_DISABLED:
                    mQuickSettingDialog.setWifiButtonState(false);
                    break;
            }
        }
    };

    /**
     * Given to the dialog so that its teardown stops the polling timer even while this service
     * keeps running.
     */
    private final OnGearFitListener mOnGearFitListener = new OnGearFitListener() {
        @Override
        public void onDestroy() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    };

    /**
     * KITKAT_WATCH is API 20, so this is true for API 20 and below.
     */
    public boolean isAndroidBelowL() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * When turning Wi-Fi on while the hotspot is active, a toast asks to turn the hotspot off; the
     * enable request is still made afterwards.
     */
    public void toggleWifi() {
        if (!isWifiEnabled()) {
            if (isWifiAPEnable())
                mQuickSettingDialog.displayToast("Turn off Wi-Fi hotspot first !");

            mWifiManager.setWifiEnabled(true);
        } else {
            mWifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Checks the manifest permission grant only, not the do-not-disturb access that
     * toggleRingerMode checks before going silent.
     */
    public boolean isGrantedAcessNotiPolicyPermission() {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Cycles normal, vibrate, silent, then back to normal; any other mode is left untouched.
     */
    public void toggleRingerMode() {
        if (getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        } else if (getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

            // Going silent on API 23 and above needs do-not-disturb access; without it the mode is
            // set to normal and that settings screen opens instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    if (mQuickSettingDialog != null && mQuickSettingDialog.getId() > 0) {
                        mQuickSettingDialog.displayToast("Can't change to silent mode. Please grant 'Do not disturb' permission on your phone !");
                    }

                   setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    // Starting an activity from a service context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    return;
                }
            }

            setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else if (getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    public int getRingerMode() {
        return mAudioManager.getRingerMode();
    }

    public void setRingerMode(int ringerMode) {
        mAudioManager.setRingerMode(ringerMode);
    }

    public void toggleData() {
        // Reads the state back after setting it, so the button shows what the system reports
        // rather than what was requested.
        setMobileDataEnabled(!getMobileDataEnabled());

        if (mQuickSettingDialog != null && mQuickSettingDialog.getId() > 0) {
            mQuickSettingDialog.setDataButtonState(getMobileDataEnabled());
        }
    }

    /**
     * Uses reflection to call ConnectivityManager's getMobileDataEnabled; any failure, such as the
     * method being missing, is reported as disabled.
     */
    public boolean getMobileDataEnabled() {
        try {
            Method getMobileDataEnabledMethod = mConnectivityManager.getClass().getMethod("getMobileDataEnabled");
            return (boolean) getMobileDataEnabledMethod.invoke(mConnectivityManager);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets mobile data by reflection; failures are only printed, leaving the state unchanged.
     */
    private void setMobileDataEnabled(boolean enabled) {
        try {
            Method setMobileDataEnabledMethod =
                    mConnectivityManager.getClass().getMethod("setMobileDataEnabled", boolean.class);
            setMobileDataEnabledMethod.invoke(mConnectivityManager, enabled);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Local binder: bound clients in this process call getService and then use this service's
     * public methods directly.
     */
    public class MyBinder extends Binder {
        public QuickSettingService getService() {
            return QuickSettingService.this;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy");

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Releases the legacy camera if the torch was left on when the service is stopped.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // Catches the error raised when a receiver was never registered, as when onCreate returned
        // early; the first unregister then throws and the remaining calls are skipped.
        try {
            unregisterReceiver(mStateChangedReceiver);
            unregisterReceiver(mBatteryChangeReceiver);
            unregisterReceiver(mWifiAPStateReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Can't unregister broadcast receiver.");
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Implemented by mOnGearFitListener; its onDestroy is separate from the service's own
     * lifecycle method.
     */
    public interface OnGearFitListener {
        void onDestroy();
    }
}
