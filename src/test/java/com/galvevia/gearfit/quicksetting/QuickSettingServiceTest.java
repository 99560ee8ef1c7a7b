/*
 * Robolectric tests of QuickSettingService's quick-settings dialog. Each test starts the service
 * with a samsung maker and drains the main looper so the watch creates the dialog. It then taps
 * buttons or sends broadcasts and checks the platform state and each widget's icon, reading and
 * setting private fields by reflection. tap and broadcast both idle the looper afterwards, so
 * posted updates land before the asserts; only the sync poll is awaited, because it runs on a
 * timer. stopService destroys whatever controller a test left set, and tests that destroy a
 * service early set the field to null so it is not destroyed twice.
 */
package com.galvevia.gearfit.quicksetting;

import static com.galvevia.gearfit.quicksetting.Watch.await;
import static com.galvevia.gearfit.quicksetting.Watch.icon;
import static com.galvevia.gearfit.quicksetting.Watch.idle;
import static com.galvevia.gearfit.quicksetting.Watch.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.galvevia.gearfit.quicksetting.gfdialogs.QuickSettingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingServiceTest {

    private ServiceController<QuickSettingService> mController;
    private QuickSettingService mService;
    private QuickSettingDialog mDialog;

    /** The service on a Samsung phone, with its dialog created on the stand-in watch. */
    private void startService() {
        // Scup.initialize accepts only a maker equal to samsung when case is ignored, so the watch
        // counts as connected.
        ShadowBuild.setManufacturer("samsung");
        mController = Robolectric.buildService(QuickSettingService.class).create();
        mService = mController.get();
        // Runs the watch's posted creation of the dialog, so that mDialog below refers to a
        // created dialog.
        idle();
        mDialog = ReflectionHelpers.getField(mService, "mQuickSettingDialog");
    }

    @After
    public void stopService() {
        // Null when no service was started or when the test has already destroyed it itself.
        if (mController != null)
            mController.destroy();
    }

    private Object widget(String name) {
        return ReflectionHelpers.getField(mDialog, name);
    }

    private void broadcast(Intent intent) {
        // Sent through the service's context; the idle that follows delivers it to the receivers
        // waiting on the main looper.
        mService.sendBroadcast(intent);
        idle();
    }

    /** The platform's hotspot state, as WifiManager's service reports it. */
    private void setWifiApState(final int state) {
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Replaces WifiManager's service binder with a proxy whose getWifiApEnabledState returns
        // the given state and whose other methods return null, so WifiManager's hotspot queries
        // see that state.
        ReflectionHelpers.setField(wifiManager, "mService", Proxy.newProxyInstance(
                IWifiManager.class.getClassLoader(), new Class<?>[]{IWifiManager.class},
                (proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? state : null));
    }

    @Test
    public void wifiButtonTogglesWifiAndFollowsItsBroadcasts() {
        startService();
        WifiManager wifiManager = mService.getSystemService(WifiManager.class);
        // Robolectric's WifiManager starts with Wi-Fi enabled, so the first icon is the on one.
        assertEquals(R.drawable.wt_icon_wifi_on, icon(widget("mWifiButton")));

        tap(widget("mWifiButton"));
        assertFalse(wifiManager.isWifiEnabled());
        // The icon is checked only after the state broadcast, which the service's receiver turns
        // into the off icon.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(R.drawable.wt_icon_wifi_off, icon(widget("mWifiButton")));

        // With the hotspot reported enabled, the tap is still expected to turn Wi-Fi on, and a
        // warning toast is expected as well.
        setWifiApState(QuickSettingService.WIFI_AP_STATE_ENABLED);
        tap(widget("mWifiButton"));
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals("Turn off Wi-Fi hotspot first !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringerButtonCyclesWithDoNotDisturbAccess() {
        startService();
        AudioManager audioManager = mService.getSystemService(AudioManager.class);
        // Granting do-not-disturb access lets the silent step succeed; the next test covers the
        // case without it.
        shadowOf(mService.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // Three taps starting from normal: normal goes to vibrate, vibrate to silent, and silent
        // back to normal.
        int[] modes = new int[3];
        for (int i = 0; i < 3; i++) {
            tap(widget("mRingerButton"));
            modes[i] = audioManager.getRingerMode();
        }
        assertArrayEquals(new int[]{AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT,
                AudioManager.RINGER_MODE_NORMAL}, modes);

        // The receiver is expected to change only the ringer icon; the Wi-Fi icon is checked to
        // make sure it stays as it was.
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE));
        assertEquals(R.drawable.wt_icon_silent_mode_on_on, icon(widget("mRingerButton")));
        assertEquals(R.drawable.wt_icon_wifi_on, icon(widget("mWifiButton")));
    }

    @Test
    public void silentWithoutDoNotDisturbAccessGoesBackToNormalAndAsksForIt() {
        startService();
        AudioManager audioManager = mService.getSystemService(AudioManager.class);
        // From vibrate the next step is silent. Without access it is expected to fall back to
        // normal, show a toast and open the access settings screen.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        tap(widget("mRingerButton"));

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't change to silent mode."));
        // getNextStartedActivity gives the intent the service started, here the do-not-disturb
        // access settings.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void syncButtonFlipsMasterSyncAndThePollShowsIt() throws Exception {
        // Set before the service starts, so the first icon shows sync off.
        ContentResolver.setMasterSyncAutomatically(false);
        startService();
        assertEquals(R.drawable.wt_icon_sync_off, icon(widget("mSyncButton")));

        tap(widget("mSyncButton"));

        assertTrue(ContentResolver.getMasterSyncAutomatically());
        // The tap changes the setting at once, but the icon follows only when the timer's poll
        // next reads it, so the check is awaited.
        await(() -> icon(widget("mSyncButton")) == R.drawable.wt_icon_sync_on);
    }

    @Test
    public void lightButtonTurnsTheBackTorchOnOnceItsResultIsShown() throws Exception {
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // There are two cameras, so the test checks that the back one, not the front one, gets its
        // torch turned on.
        addCamera(cameraManager, "front", CameraCharacteristics.LENS_FACING_FRONT, true);
        addCamera(cameraManager, "back", CameraCharacteristics.LENS_FACING_BACK, true);
        startService();

        tap(widget("mLightButton"));
        assertTrue(shadowOf(cameraManager).getTorchMode("back"));
        assertEquals(R.drawable.wt_icon_flashlight_on, icon(widget("mLightButton")));

        // With isLightTurning set to true, the next tap is expected to leave the torch on rather
        // than turn it off.
        ReflectionHelpers.setField(mDialog, "isLightTurning", true);
        tap(widget("mLightButton"));
        assertTrue(shadowOf(cameraManager).getTorchMode("back"));
    }

    @Test
    public void lightButtonWithoutFlashSaysSo() throws Exception {
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // There is only a back camera, and it has no flash: the tap is expected to toast and keep
        // the icon off.
        addCamera(cameraManager, "back", CameraCharacteristics.LENS_FACING_BACK, false);
        startService();

        tap(widget("mLightButton"));

        assertEquals("Flash is not available !", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.wt_icon_flashlight_off, icon(widget("mLightButton")));

        // Removes the flash-mode parameter from the old Camera API, so the path taken at SDK 22
        // also finds no flash.
        Camera camera = Camera.open();
        camera.getParameters().remove("flash-mode");
        camera.release();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static, so it is restored in finally even if the tap throws, and later tests
        // run at the normal level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            tap(widget("mLightButton"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(R.drawable.wt_icon_flashlight_off, icon(widget("mLightButton")));
        // mCamera is null after the failed attempt, so the service keeps no camera.
        assertNull(ReflectionHelpers.getField(mService, "mCamera"));
    }

    private static void addCamera(CameraManager cameraManager, String id, int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    @Test
    public void dataButtonIsShownOnlyBeforeLollipopWithTheStateItReads() {
        startService();
        // At the test's default SDK level the data button is not shown, and its id stays -1.
        assertTrue((int) ReflectionHelpers.callInstanceMethod(widget("mDataButton"), "getId") <= 0);
        // Destroyed and set to null before the restart, so that @After does not destroy this first
        // service a second time.
        mController.destroy();
        mController = null;

        TelephonyManager telephonyManager = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Maps the default data subscription to this manager, so the data state set below is read
        // through it.
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), telephonyManager);
        shadowOf(telephonyManager).setDataEnabled(true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK 19 comes before Lollipop, which is where the data button is expected to appear.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            startService();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue((int) ReflectionHelpers.callInstanceMethod(widget("mDataButton"), "getId") > 0);
        assertEquals(R.drawable.wt_icon_data_connection_on, icon(widget("mDataButton")));

        // With data now reported off, the icon after the tap is expected to show off.
        shadowOf(telephonyManager).setDataEnabled(false);
        tap(widget("mDataButton"));
        assertEquals(R.drawable.wt_icon_data_connection_off, icon(widget("mDataButton")));
    }

    @Test
    public void hotspotButtonFollowsTheApBroadcastsAndItsToggleFailsQuietly() {
        startService();
        assertEquals(R.drawable.wt_icon_wifihotspot_off, icon(widget("mWifiAPButton")));

        // Enabled and disabling both map to the on icon; disabled and enabling both map to the off
        // icon.
        int[] states = {QuickSettingService.WIFI_AP_STATE_ENABLED, QuickSettingService.WIFI_AP_STATE_DISABLING,
                QuickSettingService.WIFI_AP_STATE_DISABLED, QuickSettingService.WIFI_AP_STATE_ENABLING};
        int[] icons = {R.drawable.wt_icon_wifihotspot_on, R.drawable.wt_icon_wifihotspot_on,
                R.drawable.wt_icon_wifihotspot_off, R.drawable.wt_icon_wifihotspot_off};
        for (int i = 0; i < states.length; i++) {
            // The action and the extra are written as literal strings because the platform keeps
            // these constants hidden.
            broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", states[i]));
            assertEquals(icons[i], icon(widget("mWifiAPButton")));
        }

        // The tap must not throw, and the hotspot is still reported off afterwards.
        tap(widget("mWifiAPButton"));
        assertFalse(mService.isWifiAPEnable());
    }

    @Test
    public void batteryLabelShowsTheLevelsBand() {
        startService();

        // Level 4 gives the battery_4 icon and level 5 already gives battery_10, so the band edge
        // lies between them; 101, beyond 100, still shows battery_10.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 4));
        assertEquals(R.drawable.wt_list_battery_4, icon(widget("mBatteryLabel")));
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5));
        assertEquals(R.drawable.wt_list_battery_10, icon(widget("mBatteryLabel")));
        assertEquals("5%", ReflectionHelpers.getField(widget("mBatteryLabel"), "mText"));

        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 101));
        assertEquals(R.drawable.wt_list_battery_10, icon(widget("mBatteryLabel")));
    }

    @Test
    public void screenChangeLaysTheRowOutPortraitAndBack() {
        startService();
        Object wifiButton = widget("mWifiButton");

        // A 128 by 432 screen is portrait: buttons get width -1 and height 25, and the battery
        // label gets a bottom margin of 60.
        screenChanged(128f, 432f);
        assertEquals(-1, (int) ReflectionHelpers.getField(wifiButton, "mWidth"));
        assertEquals(25, (int) ReflectionHelpers.getField(wifiButton, "mHeight"));
        assertArrayEquals(new int[]{0, 0, 0, 60}, ReflectionHelpers.getField(widget("mBatteryLabel"), "mMargin"));

        // Back in landscape, width and height swap and the margin returns to all zeros.
        screenChanged(432f, 128f);
        assertEquals(25, (int) ReflectionHelpers.getField(wifiButton, "mWidth"));
        assertEquals(-1, (int) ReflectionHelpers.getField(wifiButton, "mHeight"));
        assertArrayEquals(new int[4], ReflectionHelpers.getField(widget("mBatteryLabel"), "mMargin"));
    }

    /** The watch's screen turning: onScreenChanged with its new size. */
    private void screenChanged(float width, float height) {
        // onScreenChanged is protected, so it is called by reflection with gravity and orientation
        // 0; only the size varies.
        ReflectionHelpers.callInstanceMethod(mDialog, "onScreenChanged", ClassParameter.from(float.class, width),
                ClassParameter.from(float.class, height), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0));
    }

    @Test
    public void closingStopsThePollAndUnregistersTheReceivers() {
        startService();

        // finish is expected to cancel the service's poll and clear mTimer.
        mDialog.finish();
        assertNull(ReflectionHelpers.getField(mService, "mTimer"));

        mController.destroy();
        mController = null;
        // After destroy the application has no registered receivers left, so every receiver the
        // service registered was removed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
