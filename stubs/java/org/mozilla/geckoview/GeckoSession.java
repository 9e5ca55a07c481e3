/*
 * Stand-in for GeckoView's GeckoSession. It renders and loads nothing: it keeps the delegates the
 * app sets and what the app asked it to do, so that a run or test plays Gecko's part by calling
 * those delegates.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    /** Stand-in only: each URI passed to loadUri, and "back" for each goBack, oldest first. */
    public final List<String> requested = new ArrayList<>();
    private final WebExtension.SessionController extensions = new WebExtension.SessionController();
    private boolean open;
    private ProgressDelegate progressDelegate;
    private NavigationDelegate navigationDelegate;
    private ContentDelegate contentDelegate;
    private PromptDelegate promptDelegate;

    public void open(GeckoRuntime runtime) {
        if (open) throw new IllegalStateException("Session is open");
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void loadUri(String uri) {
        // Nothing is fetched and no delegate is called; the URI is only appended to requested.
        // GeckoView loads the page and reports progress and location to the delegates.
        requested.add(uri);
    }

    public void goBack() {
        // Only records "back": no page changes and no delegate is called, unlike GeckoView.
        requested.add("back");
    }

    public WebExtension.SessionController getWebExtensionController() {
        return extensions;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public interface ProgressDelegate {
        default void onPageStop(GeckoSession session, boolean success) {}

        default void onProgressChange(GeckoSession session, int progress) {}
    }

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        class LoadRequest {
            public final String uri;

            protected LoadRequest(String uri) {
                this.uri = uri;
            }
        }
    }

    public interface PermissionDelegate {
        class ContentPermission {}
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {}

        default void onKill(GeckoSession session) {}

        default void onFirstComposite(GeckoSession session) {}

        default void onExternalResponse(GeckoSession session, WebResponse response) {}
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
            return null;
        }

        class PromptResponse {
            /** Stand-in only: the URIs the prompt was confirmed with, or null when dismissed. */
            public final Uri[] uris;

            PromptResponse(Uri[] uris) {
                this.uris = uris;
            }
        }

        class FilePrompt {
            public static class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;
            }

            public static class Capture {
                public static final int NONE = 0;
                public static final int USER = 2;
            }

            public final int type;
            public final String[] mimeTypes;
            public final int capture;

            protected FilePrompt(int type, String[] mimeTypes, int capture) {
                this.type = type;
                this.mimeTypes = mimeTypes;
                this.capture = capture;
            }

            public PromptResponse confirm(Context context, Uri uri) {
                return new PromptResponse(new Uri[] {uri});
            }

            public PromptResponse confirm(Context context, Uri[] uris) {
                return new PromptResponse(uris);
            }

            public PromptResponse dismiss() {
                return new PromptResponse(null);
            }
        }
    }
}
