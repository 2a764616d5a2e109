/*
 * Drives the app once as a script. It starts the feed server from the data file as the proxy and
 * builds the splash. It then polls up to 50 times for the activity the splash starts, builds that
 * one from the recorded intent, and lets it run for about three seconds. show lays each root out
 * at its size, or 480 by 800 when it has none, and draws it into a bitmap under native graphics.
 * It then writes the bitmap as a PNG and prints the root's visible text through
 * AppTestBase.shownText. The server is stopped even when a step throws.
 */
package com.selvevio.hssn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selvevio.hssn.activities.MyTeamsActivity;
import com.selvevio.hssn.activities.SplashActivity;

import feedserver.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way Android does, from its launcher activity, with Robolectric as the host
 * and the feed server stand-in (stubs/) answering its HTTP. Writes each screen it reaches as a PNG
 * under target/start/ and prints its visible text. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // StartApp doesn't extend AppTestBase, so the server is made and stopped here rather than
        // around each test.
        FeedServer server = new FeedServer(FeedServer.readData(FeedServer.DATA_FILE));
        server.useAsProxy();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Captured before the wait below, so it shows the splash as first laid out.
            show("splash", splash.getWindow().getDecorView());
            Intent next = null;
            // Each round sleeps 100 ms of real time and runs 50 ms of looper time, and the loop
            // stops as soon as a start is recorded.
            for (int i = 0; i < 50 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // isFinishing shows whether the splash closed itself after handing over.
            System.out.println("splash finished: " + splash.isFinishing() + ", starts " + next.getComponent().getClassName());
            Activity myTeams = Robolectric.buildActivity(MyTeamsActivity.class, next).setup().get();
            // Three seconds of real time and 1.5 s of looper time let the My Teams feed requests
            // finish and their results land on the screen.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            show("my_teams", myTeams.getWindow().getDecorView());
            // getLatestDialog gives the most recently created dialog, or null if there is none;
            // isShowing leaves out one that was already dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("my_teams_dialog", dialog.getWindow().getDecorView());
            }
            System.out.println("feed requests: " + server.getRequests());
        } finally {
            server.stop();
        }
    }

    private static void show(String name, View root) throws Exception {
        // A root that hasn't been laid out reports a size of 0, so 480 by 800 is used then.
        // EXACTLY forces that size whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // The bitmap takes its size from the layout just done, so its width and height are never
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under target/start in the directory the run starts
        // from.
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")" + AppTestBase.shownText(root, "\n  "));
    }
}
