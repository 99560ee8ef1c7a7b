package com.galvevia.gearfit.quicksetting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** What the tests do as the stand-in watch and the platform: run posted work, tap, wait for a tick. */
final class Watch {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Object button) {
        ReflectionHelpers.callInstanceMethod(button, "tap");
        idle();
    }

    static int icon(Object widget) {
        return ReflectionHelpers.<Integer>getField(widget, "mIcon");
    }

    /** Waits up to 3 s for work on a Timer thread (the sync poll, the find dialog's blink). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 300);
            Thread.sleep(10);
        }
    }

    private Watch() {
    }
}
