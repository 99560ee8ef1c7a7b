/*
 * Launcher screen that binds to QuickSettingService for as long as it lives and hosts a fragment
 * whose button sends a find request to the watch. The binding is made in onCreate and released in
 * onDestroy. The connection callbacks fill mService from the binder and clear it again, so it is
 * null until the asynchronous bind completes and after a disconnect. A tap on the fragment's
 * button builds a FindGearFitDialog whose listener finishes that same dialog on stop and shows a
 * long toast when the dialog cannot be created.
 */
package com.galvevia.gearfit.quicksetting;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galvevia.gearfit.quicksetting.gfdialogs.FindGearFitDialog;

/**
 * Launcher activity. It binds QuickSettingService, which opens the quick-settings dialog on the
 * Gear Fit, and shows the fragment with the "Find my Gear Fit" button.
 */
public class MainActivity extends Activity {

    /**
     * Null until onServiceConnected runs, which happens after onCreate returns, and null again
     * after a disconnect, so any reader has to allow for null.
     */
    private QuickSettingService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast succeeds only for a QuickSettingService.MyBinder; a binder of any other
            // type throws ClassCastException here.
            mService = ((QuickSettingService.MyBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // BIND_AUTO_CREATE creates the service if it is not already running, so opening this
        // screen is enough to start it.
        bindService(new Intent(this, QuickSettingService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate; without it the activity would leak its
        // ServiceConnection when it is destroyed.
        unbindService(mConnection);

        super.onDestroy();
    }

    /**
     * Its button opens FindGearFitDialog on the watch, which blinks until the search is stopped.
     */
    public static class PlaceholderFragment extends Fragment {

        private FindGearFitDialog mFindGearFitDialog;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            rootView.findViewById(R.id.find_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findGearFit();
                }
            });
            return rootView;
        }

        private void findGearFit() {
            // Final so that the listener below can finish this same instance when the search is
            // stopped.
            final FindGearFitDialog dialog = new FindGearFitDialog(getActivity());
            dialog.setOnClickListener(new OnStopClickListener() {
                @Override
                public void onStop() {
                    dialog.finish();
                }

                @Override
                public void onCreatedFail() {
                    Toast.makeText(getActivity(), R.string.gear_fit_unreachable, Toast.LENGTH_LONG).show();
                }
            });
            mFindGearFitDialog = dialog;
        }

        /**
         * Told by FindGearFitDialog when the search ends and when the watch can't show the dialog.
         */
        public interface OnStopClickListener {
            void onStop();

            void onCreatedFail();
        }
    }
}
