/*
 * Draws the decor view into a bitmap, writes it as a PNG to target/app-launch.png, and prints the
 * overlay's two texts and the session's recorded loads. Nothing is asserted, so only an exception
 * fails the run.
 */
package com.calretra.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.security.Security;

import keystore.InMemoryAndroidKeyStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: launches MainActivity as Android would and shows what the screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {
    @Test
    public void launch() throws Exception {
        Security.addProvider(new InMemoryAndroidKeyStore());
        MainActivity activity = Host.launch(9).get();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/app-launch.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ViewGroup content = (ViewGroup) activity.loading.getChildAt(0);
        System.out.println("Overlay: " + ((TextView) content.getChildAt(1)).getText() + " / "
                + ((TextView) content.getChildAt(3)).getText());
        System.out.println("Session loads: " + activity.session.requested);
        System.out.println("Screenshot: target/app-launch.png");
        Security.removeProvider("AndroidKeyStore");
    }
}
