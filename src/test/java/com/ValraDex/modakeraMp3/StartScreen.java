/*
 * Opens one launcher screen, picked with -Dscreen and defaulting to Audio68784, with the stub
 * server on port 18080, as a JUnit method run under Robolectric. It waits 3 s of wall time through
 * the host and prints the text of every visible TextView in the window. It then renders the decor
 * view into a bitmap and writes it as target/NAME.png, where NAME is the screen name. The server
 * is stopped in finally, so a failed load does not leave port 18080 bound.
 */
package com.ValraDex.modakeraMp3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * The start command (see README): opens a launcher screen under Robolectric with the stub server running, prints its
 * visible text and writes a PNG picture of it to target/SCREEN.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // The name is joined to the package name and must be an Activity subclass, or
        // Class.forName or asSubclass throws.
        final String screen = System.getProperty("screen", "Audio68784");
        final StubServer server = new StubServer(18080).start();
        try {
            final AppHost host = new AppHost();
            final Activity activity = Robolectric.buildActivity(
                    Class.forName("com.ValraDex.modakeraMp3." + screen).asSubclass(Activity.class)).setup().get();
            // A fixed wall-clock wait of 3000 ms, passed to host.await as a condition that turns
            // true once the time is up.
            final long until = System.currentTimeMillis() + 3000;   // lets the playlist manager load or expand the list
            host.await(() -> System.currentTimeMillis() > until);
            final View root = activity.getWindow().getDecorView();
            System.out.println("---- " + screen + " ----");
            printText(root);
            // Sized from the laid-out decor view, so the picture covers the whole window.
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Written relative to the working directory, so the target folder must exist there.
            try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- picture: target/" + screen + ".png ----");
        } finally {
            server.stop();
        }
    }

    private static void printText(final View view) {
        // An INVISIBLE or GONE view hides its whole subtree, so the text of its children is not
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
