/*
 * Robolectric tests of the launcher screen and the find dialog, run against the SDK classes of the
 * cup package. startApp sets the phone's maker, creates the service and registers its binder, so
 * MainActivity's bindService connects to that same instance. It then drains the main looper so
 * that the watch's posted dialog creation runs. Blink and tick state change on a Timer thread, so
 * those checks poll with Watch.await instead of idling the looper.
 */
package com.galvevia.gearfit.quicksetting;

import static com.galvevia.gearfit.quicksetting.Watch.await;
import static com.galvevia.gearfit.quicksetting.Watch.icon;
import static com.galvevia.gearfit.quicksetting.Watch.idle;
import static com.galvevia.gearfit.quicksetting.Watch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.graphics.Color;

import com.galvevia.gearfit.quicksetting.gfdialogs.FindGearFitDialog;
import com.galvevia.gearfit.quicksetting.gfdialogs.QuickSettingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private QuickSettingService mService;

    /** The app on a phone of that maker: the host creates the service, and MainActivity binds it. */
    private MainActivity startApp(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        // Created before the binding is wired, so its onCreate sees the maker that was set just
        // above.
        mService = Robolectric.buildService(QuickSettingService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands back this binder for a bindService call to the service's component, so
        // the activity's mService becomes this very instance, as the first test checks.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, QuickSettingService.class), mService.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work: the ServiceConnection callback and, for a samsung maker, the
        // watch's creation of the quick-settings dialog.
        idle();
        return activity;
    }

    @Test
    public void startOpensQuickSettingsOnTheWatch() {
        MainActivity activity = startApp("samsung");

        assertSame(mService, ReflectionHelpers.getField(activity, "mService"));
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals("Gear Fit Quick Settings", notification.extras.getString(Notification.EXTRA_TITLE));
        QuickSettingDialog dialog = ReflectionHelpers.getField(mService, "mQuickSettingDialog");
        // A positive id means the watch created the dialog; ScupDialog leaves the id at -1 when no
        // watch is connected.
        assertTrue(dialog.getId() > 0);
        for (String widget : new String[]{"mWifiButton", "mRingerButton", "mSyncButton", "mLightButton",
                "mWifiAPButton", "mBatteryLabel"}) {
            Object shown = ReflectionHelpers.getField(dialog, widget);
            // A widget gets a positive id only from show(), so this checks that every listed
            // widget was put on the dialog.
            assertTrue(widget, ReflectionHelpers.<Integer>callInstanceMethod(shown, "getId") > 0);
        }
    }

    @Test
    public void serviceStopsWhereScupCantStart() {
        // Scup.initialize throws for any maker that does not equal samsung when case is ignored;
        // the service is then expected to toast and stop itself.
        ShadowBuild.setManufacturer("Google");
        ServiceController<QuickSettingService> controller =
                Robolectric.buildService(QuickSettingService.class).create();

        assertEquals("Your device is not Samsung device.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void findBlinksUntilStoppedOrPaused() throws Exception {
        MainActivity activity = startApp("samsung");
        FindGearFitDialog dialog = find(activity);
        final Object stop = ReflectionHelpers.getField(dialog, "mStopButton");

        assertNotNull(activity.getDrawable(icon(stop)));
        // The blink alternates between a red background with a white stop icon and a white
        // background with a red one; each state is awaited in turn because a Timer thread switches
        // them.
        awaitBlink(stop, Color.RED, R.drawable.find_btn_stop_white);
        awaitBlink(stop, Color.WHITE, R.drawable.find_btn_stop_red);
        // Each vibrate call adds to mVibratedMillis, so a positive value shows that the dialog
        // vibrated at least once.
        assertTrue(ReflectionHelpers.<Integer>getField(dialog, "mVibratedMillis") > 0);
        // Waits for the dialog's mIsFinish flag before the stop tap here, and before onPause in
        // the second half.
        awaitTickDone(dialog);
        tap(stop);
        // finish() resets the id to -1, so a non-positive id shows that the stop tap finished the
        // dialog through the fragment's onStop listener.
        assertTrue(dialog.getId() <= 0);

        FindGearFitDialog paused = find(activity);
        awaitTickDone(paused);
        // onPause is protected, so it is called by reflection; the paused dialog is expected to
        // finish itself.
        ReflectionHelpers.callInstanceMethod(paused, "onPause");
        assertTrue(paused.getId() <= 0);
    }

    @Test
    public void findDialogFinishesBeforeItsFirstBlinkAndTakesATapAfterAPause() throws Exception {
        MainActivity activity = startApp("samsung");
        // Finished on another thread before idle runs, so the watch has not created it yet; the 3
        // s join and the isAlive check fail the test if finish blocks.
        FindGearFitDialog early = new FindGearFitDialog(activity);
        Thread finishing = new Thread(early::finish);
        // A daemon thread cannot keep the JVM running if finish hangs.
        finishing.setDaemon(true);
        finishing.start();
        finishing.join(3000);
        assertFalse(finishing.isAlive());

        FindGearFitDialog paused = new FindGearFitDialog(activity);
        // Lets the watch create this dialog and its stop button before the pause.
        idle();
        awaitTickDone(paused);
        ReflectionHelpers.callInstanceMethod(paused, "onPause");
        // No assertion follows: the test passes as long as the tap after onPause throws nothing.
        tap(ReflectionHelpers.getField(paused, "mStopButton"));
    }

    @Test
    public void findWithNoWatchTellsTheUser() {
        // With a non-samsung maker no watch is connected, so the posted creation runs
        // onCreateFailed. The latest toast is then the find dialog's, which comes after the
        // service's own.
        MainActivity activity = startApp("Google");
        find(activity);

        assertEquals("The Gear Fit could not be reached.", ShadowToast.getTextOfLatestToast());
    }

    private static FindGearFitDialog find(MainActivity activity) {
        activity.findViewById(R.id.find_button).performClick();
        idle();
        // The fragment is looked up by R.id.fragment in the activity's layout; its
        // mFindGearFitDialog holds the dialog that the click made.
        return ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(R.id.fragment),
                "mFindGearFitDialog");
    }

    private static void awaitBlink(final Object stop, final int colour, final int icon) throws Exception {
        // mBackgroundColor in ScupButton and mIcon in ScupWidget are volatile, so values written
        // on the Timer thread are seen by this polling thread.
        await(() -> ReflectionHelpers.<Integer>getField(stop, "mBackgroundColor") == colour && icon(stop) == icon);
    }

    private static void awaitTickDone(final FindGearFitDialog dialog) throws Exception {
        await(() -> ReflectionHelpers.<Boolean>getField(dialog, "mIsFinish"));
    }
}
