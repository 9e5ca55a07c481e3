/*
 * Drives MainActivity under Robolectric to check how startup shows load progress, switches between
 * two portal entries when loads fail, and offers a retry once no entry is left. It then checks
 * StartupState and StartupConnections directly. The activity tests feed page events into the
 * GeckoSession the activity holds and read the loading overlay's children by position, so they
 * depend on the overlay's child order. Entry switching is observed through each session's
 * requested list of URLs it was asked to load.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Picks a child of the overlay's inner group by position: the tests read index 3 as the
     * message text, index 4 as the progress bar and index 6 as the retry view.
     */
    private static View overlay(MainActivity activity, int index) {
        return ((ViewGroup) activity.loading.getChildAt(0)).getChildAt(index);
    }

    /** Fails every load of the first session until no entry is left. */
    private static MainActivity exhaust() throws Exception {
        // The launch argument is the same one the other startup tests use.
        MainActivity activity = Host.launch(9).get();
        GeckoSession session = activity.session;
        // Seven failures after the first load leave eight requests, and alternating from the www
        // entry at index 0 puts the bare entry at index 7.
        for (int load = 1; load < 8; load++) session.getProgressDelegate().onPageStop(session, false);
        assertEquals("https://portal.example/v21/", session.requested.get(7));
        // This eighth failure uses up the last entry, which is the state the retry tests start
        // from.
        session.getProgressDelegate().onPageStop(session, false);
        return activity;
    }

    @Test
    public void launchShowsProgressThenPageAndIgnoresOlderAttempt() throws Exception {
        MainActivity activity = Host.launch(9).get();
        GeckoSession first = activity.session;
        assertEquals("https://www.portal.example/v21/", first.requested.get(0));
        assertTrue(first.isOpen());
        first.getProgressDelegate().onProgressChange(first, 40);
        assertEquals(40, ((ProgressBar) overlay(activity, 4)).getProgress());
        // Retrying mid-load opens a second session; from here the first session's progress and
        // page stop must be ignored, so the bar stays at 0 and the overlay stays up.
        overlay(activity, 6).performClick();
        GeckoSession second = activity.session;
        first.getProgressDelegate().onProgressChange(first, 80);
        first.getProgressDelegate().onPageStop(first, true);
        assertEquals(0, ((ProgressBar) overlay(activity, 4)).getProgress());
        assertEquals(View.VISIBLE, activity.loading.getVisibility());
        // Only the current session's successful stop hides the overlay and moves the phase to
        // READY.
        second.getProgressDelegate().onPageStop(second, true);
        assertEquals(View.GONE, activity.loading.getVisibility());
        assertEquals(StartupState.Phase.READY, activity.startup.phase());
    }

    @Test
    public void failedLoadsAlternateEntriesThenOfferRetry() throws Exception {
        MainActivity activity = exhaust();
        assertEquals(8, activity.session.requested.size());
        // After the final failure the message text shows the connection error.
        assertEquals("暂时无法连接", ((TextView) overlay(activity, 3)).getText().toString());
        View retry = overlay(activity, 6);
        assertEquals(View.VISIBLE, retry.getVisibility());
        GeckoSession failed = activity.session;
        // Retry closes the exhausted session and starts a fresh one with a single request, and the
        // counter for the bare entry reads 1.
        retry.performClick();
        assertFalse(failed.isOpen());
        assertEquals(1, activity.session.requested.size());
        assertEquals(1, activity.connections.attempts("https://portal.example/"));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void exhaustedStartupLogsNetworkDiagnosis() throws Exception {
        exhaust();
        // Both host lines may arrive after exhaust returns, so the test waits for at least two
        // entries under the tag.
        Host.await(() -> ShadowLog.getLogsForTag("AppNetwork").size() >= 2);
        String logs = ShadowLog.getLogsForTag("AppNetwork").toString();
        assertTrue(logs, logs.contains("host=www.portal.example failure=IOException"));
        assertTrue(logs, logs.contains("host=games.example failure="));
    }

    @Test
    public void runtimeFailureOffersRetry() throws Exception {
        Host.set("runtime", null);
        // A directory placed where the network config file goes makes runtime setup fail.
        assertTrue(new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
                "browser-network.yaml").mkdirs());
        // Without a runtime no session is created, the retry view is shown at once and no proxy
        // port is published.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.session);
        assertEquals(View.VISIBLE, overlay(activity, 6).getVisibility());
        assertEquals(0, BundledBrowserRuntime.proxyPort());
    }

    @Test
    public void startupStateAndConnectionRules() {
        StartupState state = new StartupState();
        long first = state.begin();
        // 95 is accepted, but the shown value stops at 90, and a later 20 does not lower it.
        assertTrue(state.progress(first, 95));
        state.progress(first, 20);
        assertEquals(90, state.progress());
        assertTrue(state.ready(first));
        assertFalse(state.error(first));
        // A new begin makes the first token stale, so its progress is refused and its ready or
        // error would be too.
        long second = state.begin();
        assertFalse(state.progress(first, 50));
        assertTrue(state.error(second));
        // After close, begin hands back the last token instead of a new one, and ready on it is
        // refused.
        state.close();
        assertEquals(second, state.begin());
        assertFalse(state.ready(second));

        StartupConnections connections = new StartupConnections("a", "b");
        // next offers the other entry; a second argument of exactly RETRY_WINDOW_MS, a negative
        // one, or an entry not given to the constructor yields null.
        assertEquals("b", connections.next("a", 0));
        assertNull(connections.next("a", StartupConnections.RETRY_WINDOW_MS));
        assertNull(connections.next("a", -1));
        assertNull(connections.next("c", 0));
        // Once b has used MAX_ATTEMPTS, next falls back to a itself; when both are used up,
        // nothing is left.
        for (int index = 0; index < StartupConnections.MAX_ATTEMPTS; index++) connections.started("b");
        assertEquals("a", connections.next("a", 0));
        for (int index = 0; index < StartupConnections.MAX_ATTEMPTS; index++) connections.started("a");
        assertNull(connections.next("a", 0));
        try {
            // started accepts only entries passed to the constructor.
            connections.started("c");
            throw new AssertionError("unknown entry accepted");
        } catch (IllegalArgumentException expected) { }
    }
}
