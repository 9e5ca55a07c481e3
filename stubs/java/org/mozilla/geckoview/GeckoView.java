/*
 * Stand-in for GeckoView's GeckoView: a plain FrameLayout that holds the session. capturePixels
 * draws the view itself, since there is no page content to capture.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    public GeckoSession getSession() {
        return session;
    }

    public GeckoResult<Bitmap> capturePixels() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return GeckoResult.fromValue(bitmap);
    }
}
