/*
 * Checks crash recovery and repainting on a launched MainActivity, then exercises
 * RendererRecovery, PagePresentation and SurfaceHealth on their own, using strings, millisecond
 * counts and pixel arrays.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /**
     * Makes the current session look loaded and painted: a successful page stop, then the first
     * composite.
     */
    private static GeckoSession shown(MainActivity activity) {
        GeckoSession session = activity.session;
        session.getProgressDelegate().onPageStop(session, true);
        session.getContentDelegate().onFirstComposite(session);
        return session;
    }

    @Test
    public void crashesRestartTheSessionUntilTheLimitAndBlankPagesAreRepainted() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(9);
        MainActivity activity = controller.get();
        GeckoSession loading = activity.session;
        // A crash of the loading session starts a new one, closes the old one and loads the public
        // entry's v21 document again.
        loading.getContentDelegate().onCrash(loading);
        assertNotSame(loading, activity.session);
        assertFalse(loading.isOpen());
        assertEquals("https://www.portal.example/v21/", activity.session.requested.get(0));
        GeckoSession painted = shown(activity);
        assertTrue(activity.presentation.ready(painted));
        // After a pause and resume the presentation wants a new paint, while the view still holds
        // the same session.
        controller.pause().resume();
        assertTrue(activity.presentation.needsPaint(painted));
        assertSame(painted, activity.view.getSession());

        // The kill gives the second restart; the next crash reaches the limit, so no session is
        // started, retry shows and startup is in ERROR.
        painted.getContentDelegate().onKill(painted);
        GeckoSession last = shown(activity);
        assertNotSame(painted, last);
        last.getContentDelegate().onCrash(last);
        assertSame(last, activity.session);
        View retry = ((ViewGroup) activity.loading.getChildAt(0)).getChildAt(6);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(StartupState.Phase.ERROR, activity.startup.phase());
    }

    @Test
    public void recoveryRules() {
        RendererRecovery<String> recovery = new RendererRecovery<>();
        // Only the current session's request is accepted, and only once while it is pending.
        assertFalse(recovery.request("old", "current"));
        assertTrue(recovery.request("current", "current"));
        assertFalse(recovery.request("current", "current"));
        // Deferred while unattached, and NONE while a start is in flight. Starts at 0 and 2 ms are
        // granted, the third at 3 ms is LIMIT, and starts are granted again at 60 003 ms.
        assertEquals(RendererRecovery.Decision.DEFER, recovery.take("current", false, false, 0));
        assertEquals(RendererRecovery.Decision.START, recovery.take("current", false, true, 0));
        recovery.request("current", "current");
        assertEquals(RendererRecovery.Decision.NONE, recovery.take("current", true, true, 1));
        recovery.request("current", "current");
        assertEquals(RendererRecovery.Decision.START, recovery.take("current", false, true, 2));
        recovery.request("current", "current");
        assertEquals(RendererRecovery.Decision.LIMIT, recovery.take("current", false, true, 3));
        recovery.request("current", "current");
        assertEquals(RendererRecovery.Decision.START, recovery.take("current", false, true, 60_003));
    }

    @Test
    public void presentationAndSurfaceRules() {
        PagePresentation<String> presentation = new PagePresentation<>();
        presentation.attach("page", true);
        long generation = presentation.generation();
        // paint counts neither for another object nor before content has arrived; reset then asks
        // for a new paint and outdates the old generation.
        assertFalse(presentation.paint("other"));
        assertFalse(presentation.paint("page"));
        assertTrue(presentation.content("page"));
        presentation.reset("page");
        assertTrue(presentation.needsPaint("page"));
        assertFalse(presentation.current("page", generation));
        long now = presentation.generation();
        // repair needs a shown view; it passes at 0 and 10 000 ms, fails at 30 000 ms and passes
        // again at 61 000 ms.
        assertFalse(presentation.repair("page", now, false, true, 0));
        assertTrue(presentation.repair("page", now, true, true, 0));
        assertTrue(presentation.repair("page", now, true, true, 10_000));
        assertFalse(presentation.repair("page", now, true, true, 30_000));
        assertTrue(presentation.repair("page", now, true, true, 61_000));
        // After close, no page is ready.
        presentation.close();
        assertFalse(presentation.ready("page"));

        // An empty sample set counts as blank. The pair with a low-alpha second sample also counts
        // as blank; the pair with two opaque samples does not.
        assertTrue(SurfaceHealth.blank(new int[0]));
        assertTrue(SurfaceHealth.blank(new int[] {0xFF0A0A0A, 0x10FFFFFF}));
        assertFalse(SurfaceHealth.blank(new int[] {0xFF0A0A0A, 0xFF0D0000}));
    }
}
