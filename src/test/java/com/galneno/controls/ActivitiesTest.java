/*
 * Drives each of the four library base activities through Robolectric and checks the static state
 * they keep. Application.current_activity points at the live activity once it is set up, and is
 * cleared when a finishing activity pauses. Metrics is filled from the configured screen, which is
 * 411dp wide and portrait. A second test switches the qualifiers to landscape and checks that a
 * configuration change refreshes Metrics while an activity stays current.
 */
package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galneno.controls.activities.ActionBarActivity;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The base activities keep Application.current_activity and Metrics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w411dp-h731dp-port")
public class ActivitiesTest {

    /**
     * Empty subclasses let buildActivity create the library's base activities, so each one brings
     * only the base behaviour under test.
     */
    public static class Plain extends com.galneno.controls.activities.Activity {}
    public static class Bar extends ActionBarActivity {}
    public static class Compat extends com.galneno.controls.activities.AppCompatActivity {}
    public static class Fragments extends com.galneno.controls.activities.FragmentActivity {}

    @Test
    public void eachBaseKeepsTheCurrentActivityAndMetrics() {
        for (Class<? extends android.app.Activity> type : Arrays.asList(Plain.class, Bar.class, Compat.class, Fragments.class)) {
            // setup() runs create, start and resume, so the activity is expected to be current
            // straight after it.
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(type).setup();
            assertSame(type.getSimpleName(), controller.get(), Application.current_activity);

            // finish() comes before pause, so the pause is that of a finishing activity, which the
            // null assertion below expects to clear current_activity.
            controller.get().finish();
            controller.pause();
            assertNull(type.getSimpleName(), Application.current_activity);
        }
        // Metrics may be filled later on the main looper, so the looper is run until Metrics
        // reports ready before its width is compared with the 411dp set in @Config.
        Helpers.waitFor(Metrics::isInitialized);
        assertEquals(411, Metrics.screenWidthDp);
    }

    @Test
    public void rotationRefreshesMetrics() {
        ActivityController<Bar> controller = Robolectric.buildActivity(Bar.class).setup();
        Helpers.waitFor(Metrics::isInitialized);

        // "+land" changes only the orientation of the current qualifiers; controller.get() is read
        // after the change, so the last assertion checks whichever instance the controller then
        // holds.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Helpers.idle();

        assertFalse(Metrics.isPortrait);
        assertSame(controller.get(), Application.current_activity);
    }
}
