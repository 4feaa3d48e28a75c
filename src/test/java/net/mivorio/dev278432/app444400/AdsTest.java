/*
 * Drives Dashboard000 through a full stop and restart under Robolectric, so that returning to the
 * screen asks for an interstitial. It then checks the log under tag "FA" for a failed AdMob
 * interstitial load, and checks that no service or activity was started.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void anInterstitialAskedForOnReturnReachesTheStandInAndNothingShows() {
        ActivityController<Dashboard000> controller = Robolectric.buildActivity(Dashboard000.class).setup();

        // Pause and stop, then restart, start and resume, is the path back to a screen that was
        // left.
        controller.pause().stop().restart().start().resume();
        // Runs whatever was queued on the main looper, such as load callbacks, before the checks.
        ShadowLooper.idleMainLooper();

        // The stand-in has no ad: AdMobInterstitial reports the failed load to analytics.
        boolean failedLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            // The |= keeps the flag set once any log line matches.
            failedLogged |= item.msg.startsWith("Event: AdMob Interstitial") && item.msg.contains("action=Failed");
        }
        assertTrue(failedLogged);
        // Nothing was shown: no audio was paused for an ad, no screen opened.
        assertNull(Shadows.shadowOf(controller.get()).getNextStartedService());
        assertNull(Shadows.shadowOf(controller.get()).getNextStartedActivity());
    }
}
