package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command of the DH app (README): the content server stand-in on its default port with the sample data, then
 * the app's launcher activity as Android starts it (manifest, DHApp, MainActivity); writes target/dh-start.png and
 * prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DHAppStart {
    /**
     * Native graphics mode is what gives the screenshot real drawing.
     */
    @Test
    public void start() throws Exception {
        Host.resetFramework();
        // The sample data folder itself, on port 8480, not a copy as in the other tests.
        ContentServer server = ContentServer.start(new File("stubs/data"), 8480);
        try {
            Activity activity = Robolectric.buildActivity(Host.launcher("com.obnomex.epaper")).setup().get();
            TextView date = activity.findViewById(R.id.item_date);
            ImageView cover = activity.findViewById(R.id.item_cover);
            // The screenshot waits until the cover's bitmap has loaded.
            Host.waitFor("the Kiosk's cover", () -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
            Host.screenshot(activity, new File("target/dh-start.png"));
            System.out.println("== DH app: texts on the screen ==\n" + Host.texts(activity.getWindow().getDecorView()));
            assertEquals("Dienstag, 08.12.2026", date.getText().toString());
        } finally {
            // Stopped in finally so the port is freed even when the check fails.
            server.stop();
        }
    }
}
