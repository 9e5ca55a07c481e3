/*
 * Checks the navigation side of a launched MainActivity: the load guard, popups loaded in place,
 * external downloads and when back leaves the app. Then it checks the NavigationPolicy and
 * EntryDocument rules directly with sample URLs.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Asks the session's navigation delegate about uri and returns the decision it hands to
     * accept; the one-element array carries the value out of the lambda.
     */
    private static AllowOrDeny load(GeckoSession session, String uri) {
        AllowOrDeny[] decision = new AllowOrDeny[1];
        session.getNavigationDelegate().onLoadRequest(session,
                new GeckoSession.NavigationDelegate.LoadRequest(uri) { }).accept(value -> decision[0] = value);
        return decision[0];
    }

    @Test
    public void guardAllowsSecurePagesPopupsDownloadsAndBackStopsAtEntry() throws Exception {
        MainActivity activity = Host.launch(9).get();
        GeckoSession session = activity.session;
        GeckoSession.NavigationDelegate navigation = session.getNavigationDelegate();
        assertEquals(AllowOrDeny.ALLOW, load(session, "https://www.portal.example/games"));
        assertEquals(AllowOrDeny.DENY, load(session, "http://www.portal.example/games"));
        // The javascript: popup is not loaded, so the last recorded request is still the promo
        // page.
        assertNull(navigation.onNewSession(session, "https://portal.example/promo"));
        navigation.onNewSession(session, "javascript:alert(1)");
        assertEquals("https://portal.example/promo", session.requested.get(session.requested.size() - 1));
        // Only the https download starts an activity: the first getNextStartedActivity returns it
        // and the second returns null.
        session.getContentDelegate().onExternalResponse(session, new WebResponse("http://portal.example/a.apk"));
        session.getContentDelegate().onExternalResponse(session, new WebResponse("https://portal.example/a.apk"));
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://portal.example/a.apk", download.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Away from the entry document, back goes back in history and the activity stays.
        navigation.onLocationChange(session, "https://www.portal.example/games", Collections.emptyList(), true);
        activity.onBackPressed();
        assertEquals("back", session.requested.get(session.requested.size() - 1));
        assertFalse(activity.isFinishing());
        // The entry document with a hash route counts as initial, so back finishes the activity.
        navigation.onLocationChange(session, "https://www.portal.example/v21/#/home", Collections.emptyList(), false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationPolicyRules() {
        assertTrue(NavigationPolicy.allowed("about:blank"));
        assertTrue(NavigationPolicy.allowed("blob:https://portal.example/1"));
        assertFalse(NavigationPolicy.allowed("blob:http://portal.example/1"));
        assertFalse(NavigationPolicy.allowed("https://user@portal.example/"));
        assertFalse(NavigationPolicy.allowed("https://10.0.0.1/"));
        assertFalse(NavigationPolicy.allowed("https://portal.example:8443/"));
        assertTrue(NavigationPolicy.allowed("https://203.0.113.10:8443/"));
        // popup accepts null; MainActivity's isEmpty check is what keeps null from loading.
        assertTrue(NavigationPolicy.popup(null));
        assertFalse(NavigationPolicy.download("about:blank"));
        assertFalse(NavigationPolicy.download(null));
    }

    @Test
    public void entryDocumentRules() {
        String publicEntry = MainActivity.PUBLIC_ENTRY, standard = MainActivity.STANDARD_ENTRY;
        // The standard entry maps to its v21 document. An entry without the trailing slash, with
        // an upper-case scheme or on another host is rejected with IllegalArgumentException.
        assertEquals("https://portal.example/v21/", EntryDocument.url(standard, publicEntry, standard));
        for (String bad : new String[] {"https://portal.example", "HTTPS://portal.example/", "https://other.example/"}) {
            try {
                EntryDocument.url(bad, publicEntry, standard);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) { }
        }
        // initial accepts a hash route or the v21 document of the current entry, but not a query,
        // the other entry's origin, or an entry that is neither origin.
        assertTrue(EntryDocument.initial("https://portal.example/#/home", standard, publicEntry, standard));
        assertTrue(EntryDocument.initial("https://portal.example/v21/", standard, publicEntry, standard));
        assertFalse(EntryDocument.initial("https://portal.example/v21/?a=1", standard, publicEntry, standard));
        assertFalse(EntryDocument.initial("https://www.portal.example/", standard, publicEntry, standard));
        assertFalse(EntryDocument.initial("https://portal.example/", "https://other.example/", publicEntry, standard));
    }
}
