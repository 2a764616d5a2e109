/*
 * Base for the Robolectric tests of the app. Before each test a FeedServer is made from the data
 * file and used as the app's HTTP proxy; afterwards every activity the test started is paused, and
 * then the server is stopped. The helpers launch the app through the splash, start other screens,
 * follow teams, and wait by stepping the main looper in 50 ms slices, because feed downloads run
 * on real background threads and their results arrive as main-looper posts. The started list is
 * static and shared, and only launch and start add to it.
 */
package com.selvevio.hssn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevio.hssn.activities.MyTeamsActivity;
import com.selvevio.hssn.activities.SplashActivity;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.model.ModelManager;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the feed server stand-in, started on a free port with
 * the data file's content.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Made fresh for each test, so a test can change getData() before starting screens and the
     * change applies to that test only.
     */
    protected FeedServer server;

    /** The activities a test started, paused after it so that their refresh timers stop. */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        server = new FeedServer(FeedServer.readData(FeedServer.DATA_FILE));
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause();
            } catch (RuntimeException e) {
                // already paused or finished
            }
        }
        // Cleared so that the next test doesn't pause this test's controllers again.
        started.clear();
        server.stop();
    }

    protected static HSSN app() {
        return HSSN.getInstance();
    }

    protected static ModelManager models() {
        return app().getModelManager();
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each of the 200 rounds advances the looper clock by 50 ms and sleeps 50 ms of real time,
        // which makes the ten seconds.
        for (int i = 0; i < 200; i++) {
            // idleFor runs the posted tasks that fall due within the next 50 ms of looper time;
            // the sleep below gives background threads real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Lets background work and main-looper posts run for the given time.
     */
    protected static void settle(long millis) throws InterruptedException {
        // Example: settle(100) runs two rounds of looper time and sleep, then one more looper
        // step, so posts made during the last sleep also run.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Starts the app from its launcher as Android does and returns My Teams, which the splash
     * opens.
     */
    protected static ActivityController<MyTeamsActivity> launch() throws InterruptedException {
        // setup takes the splash through create, start and resume. The activity it opens is only
        // recorded by Robolectric, not launched, so it is read back with nextStarted and built
        // here.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it found, since a lambda can
        // only capture effectively final locals.
        await("the splash to open My Teams", () -> (next[0] = nextStarted()) != null);
        ActivityController<MyTeamsActivity> controller = Robolectric.buildActivity(MyTeamsActivity.class, next[0]).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Follows a team as the add-team screens do, and waits for the myteams feed to fill it in.
     */
    protected static void follow(long teamId, long schoolId, long sportId) throws InterruptedException {
        models().addTeamToMyTeams(teamId, schoolId, sportId);
        await("team " + teamId + " from the feed", () -> {
            try {
                Team team = Team.teamForId(teamId, app().getWritableDatabase());
                // The team counts as filled in once its row exists and has a name.
                return team != null && team.getTeamName() != null;
            } catch (Exception e) {
                // Wrapped because BooleanSupplier can't throw a checked exception.
                throw new IllegalStateException(e);
            }
        });
    }

    protected static Intent nextStarted() {
        // Takes the next recorded start off Robolectric's queue, so each intent is returned once;
        // the result is null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * The text of the view and its visible children, each text after the separator.
     */
    public static String shownText(View view, String separator) {
        StringBuilder text = new StringBuilder();
        // A view that isn't VISIBLE hides its whole subtree, so nothing below it is collected, and
        // empty texts add no separator. Example: visible texts "A" and "B" with the separator ", "
        // give ", A, B".
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                text.append(separator).append(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    text.append(shownText(((ViewGroup) view).getChildAt(i), separator));
                }
            }
        }
        return text.toString();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also requires every ancestor to be visible and the view to be attached.
        return view != null && view.isShown();
    }
}
