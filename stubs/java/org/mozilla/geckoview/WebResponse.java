/* Stand-in for GeckoView's WebResponse: only the URI of the response. */
package org.mozilla.geckoview;

public class WebResponse {
    public final String uri;

    public WebResponse(String uri) {
        this.uri = uri;
    }
}
