/*
 * Stand-in for GeckoView's WebExtension: its id and location, the sender of a message and the
 * per-session controller that keeps the message delegates the app sets, so that a run or test
 * can send a message as a content script would.
 */
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtension {
    public final String id;
    public final String location;

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }
    }

    public static class MessageSender {
        public final WebExtension webExtension;
        public final GeckoSession session;
        public final String url;

        protected MessageSender(WebExtension webExtension, GeckoSession session, String url) {
            this.webExtension = webExtension;
            this.session = session;
            this.url = url;
        }
    }

    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        public void setMessageDelegate(WebExtension webExtension, MessageDelegate delegate,
                                       String nativeApp) {
            delegates.put(webExtension.id + "/" + nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return delegates.get(extension.id + "/" + nativeApp);
        }
    }
}
