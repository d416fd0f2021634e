/*
 * Checks that Scheduler.onReceive takes the package, class, method and params extras of a
 * broadcast intent and calls the named static method with those params, but only when the package
 * extra matches the running app. Each test sets received to null first, so a value left by the
 * other test cannot make it pass.
 */
package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.galneno.controls.objects.Scheduler;
import com.galneno.controls.statics.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Scheduler calls the static method its intent names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SchedulerTest {

    /**
     * Only Remind writes this field, so null means no call was made.
     */
    public static String received;

    /**
     * The params array ["basket","9"] arrives as what = "basket" and when = "9", which gives
     * "basket@9".
     */
    public static void Remind(String what, String when) { received = what + "@" + when; }

    private static Intent intent(String package_name) {
        return new Intent().putExtra("package", package_name).putExtra("class", SchedulerTest.class.getName())
                .putExtra("method", "Remind").putExtra("params", "[\"basket\",\"9\"]");
    }

    @Test
    public void broadcastCallsTheNamedMethodWithItsParams() {
        received = null;
        new Scheduler().onReceive(Application.context, intent(Application.context.getPackageName()));
        assertEquals("basket@9", received);
    }

    @Test
    public void broadcastForAnotherPackageCallsNothing() {
        received = null;
        // The package extra is not the app's own, so nothing may be called and received stays
        // null.
        new Scheduler().onReceive(Application.context, intent("other.app"));
        assertNull(received);
    }
}
