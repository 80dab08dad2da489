/*
 * Starts the SDK the way an app does and checks what setup leaves running. start clears the shared
 * registry's relay and the static core, binds ApptimizeService so clients can reach a hub, and
 * calls setup; the other tests reuse it. The test then sees an event reach the core's store and
 * the tracker follow an activity's resume and stop.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the SDK afresh as an app does, with the hub service registered as the host. */
    static ApptimizeCore start() {
        Application app = RuntimeEnvironment.getApplication();
        ClientRegistry.shared.relay = null;
        ApptimizeService service = Robolectric.setupService(ApptimizeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), service.onBind(null));
        // Cleared, like the registry's relay above, so the core returned below can only have been
        // set by this setup call.
        Apptimize.core = null;
        Apptimize.setup(app, "app-key", new ApptimizeOptions());
        return Apptimize.core;
    }

    /** One call creates the parts and sets them going; an event reaches the store, a lifecycle change the tracker. */
    @Test
    public void setupStartsTheParts() throws Exception {
        ApptimizeCore core = start();
        assertNotNull(core);
        assertSame(core, Apptimize.client);
        assertTrue(Apptimize.isAllowed(""));

        int before = core.events.pendingCount();
        core.events.record(CountEventFactoryHolder.create(), EventFlag.NONE);
        // The empty runSync serves as a barrier on the core's executor before the pending count is
        // read.
        core.getExecutor().runSync(() -> { });
        assertEquals(before + 1, core.events.pendingCount());

        assertFalse(core.tracker.isResumed());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(core.tracker.isResumed());
        activity.pause().stop();
        ShadowLooper.idleMainLooper();
        // The sleep outlasts the tracker's delay before a stop counts; the executor barrier and
        // another looper idle let the resulting change run before the check.
        Thread.sleep(800);
        core.getExecutor().runSync(() -> { });
        ShadowLooper.idleMainLooper();
        assertFalse(core.tracker.isResumed());
    }
}
