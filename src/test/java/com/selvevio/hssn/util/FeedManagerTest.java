/*
 * Runs the app's FeedManager against the stub feed server. A copy within its max age answers from
 * the cache, a stale copy or maxAge -1 downloads again, and an HTTP error passes its status
 * through without being cached. A request already queued is not sent twice, and a broken
 * connection answers 418 while the sync notification comes and goes. Answers records each
 * callback, get waits for exactly one, and requestsFor counts the requests the server logged under
 * a path.
 */
package com.selvevio.hssn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.selvevio.hssn.AppTestBase;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.activities.AddTeamActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The feed cache and the feed rules: the cache, forced downloads, errors and duplicate requests.
 */
public class FeedManagerTest extends AppTestBase {

    /**
     * The same schools list the add-team screen fetches, so its cached copy can be checked from
     * here.
     */
    private static final String SCHOOLS = "http://scores.example/mapp/allschools/?aff=5";

    /** Collects what a request answers. */
    private static class Answers extends FeedManager.FeedRequestCallback {
        /**
         * Cache hits and downloads are kept apart so a test can tell which way a request was
         * answered.
         */
        final List<String> cached = new ArrayList<String>();
        final List<DownloadResults<String>> downloaded = new ArrayList<DownloadResults<String>>();

        @Override
        public void cachedResponse(String feedData) {
            cached.add(feedData);
        }

        @Override
        public void feedResponse(DownloadResults<String> results) {
            super.feedResponse(results);
            downloaded.add(results);
        }

        int count() {
            return cached.size() + downloaded.size();
        }
    }

    private int requestsFor(String path) {
        int count = 0;
        for (String request : server.getRequests()) {
            // startsWith on the path counts a request whatever its query.
            if (request.startsWith(path)) {
                count++;
            }
        }
        return count;
    }

    private Answers get(String url, long maxAge) throws InterruptedException {
        final Answers answers = new Answers();
        app().getFeedManager().getFeed(url, maxAge, answers);
        // Blocks until one answer, cached or downloaded, has arrived; a later second answer is not
        // waited for.
        await("an answer", () -> answers.count() == 1);
        return answers;
    }

    /** The schools list opens a second time from the cache, without a request. */
    @Test
    public void aCopyWithinItsMaxAgeAnswersFromTheCacheWithoutTheNetwork() throws Exception {
        // The screen is opened twice and must fill both times, yet only one request may reach the
        // server.
        for (int open = 0; open < 2; open++) {
            AddTeamActivity schools = start(AddTeamActivity.class, null);
            await("the schools", () -> schools.getListView().getAdapter().getCount() == 5);
        }
        assertEquals(1, requestsFor("/mapp/allschools/"));
        // The screen's copy is younger than 60000 ms, so this answer comes from the cache and the
        // request count stays at 1.
        Answers cached = get(SCHOOLS, 60000L);
        assertTrue(cached.cached.get(0).contains("Central High"));
        assertEquals(1, requestsFor("/mapp/allschools/"));
    }

    @Test
    public void aStaleCopyOrMaxAgeMinusOneDownloadsAgain() throws Exception {
        get(SCHOOLS, 60000L);
        // After 30 ms the copy is older than 10 ms, so the next get downloads; -1 downloads even a
        // fresh copy, which makes three requests in all.
        Thread.sleep(30);
        assertEquals(1, get(SCHOOLS, 10L).downloaded.size());
        assertEquals(1, get(SCHOOLS, -1L).downloaded.size());
        assertEquals(3, requestsFor("/mapp/allschools/"));
    }

    @Test
    public void anHttpErrorAnswersItsStatusAndIsNotCached() throws Exception {
        // The errors map in the server data makes it answer 500 for this path. The data is null,
        // and a second get with 60000 downloads again, so the failure was not cached.
        server.getData().put("errors", new JSONObject().put("/mapp/allschools/", 500));
        DownloadResults<String> results = get(SCHOOLS, 60000L).downloaded.get(0);
        assertEquals(500, results.getStatusCode());
        assertNull(results.getData());
        assertEquals(1, get(SCHOOLS, 60000L).downloaded.size());
    }

    @Test
    public void aRequestQueuedAlreadyIsNotSentTwice() throws Exception {
        Answers first = new Answers();
        Answers second = new Answers();
        // Both requests are queued before either is answered. The second gets no callback even
        // after 300 ms, and one request reaches the server; once the first is answered, the same
        // URL queues again.
        app().getFeedManager().getFeedIfNotQueuedAlready(SCHOOLS, -1L, first);
        app().getFeedManager().getFeedIfNotQueuedAlready(SCHOOLS, -1L, second);
        await("the first answer", () -> first.count() == 1);
        settle(300);
        assertEquals(0, second.count());
        assertEquals(1, requestsFor("/mapp/allschools/"));
        Answers third = new Answers();
        app().getFeedManager().getFeedIfNotQueuedAlready(SCHOOLS, -1L, third);
        await("a new request once answered", () -> third.count() == 1);
    }

    /** The sync notification shows while a download runs; a broken connection answers 418. */
    @Test
    public void aDownloadShowsTheSyncNotificationAndAFailedConnectionAnswers418() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // A socket that accepts but never answers takes the proxy port, so the download hangs
        // while the notification is checked. Closing the socket breaks the download, which must
        // answer 418 and remove the notification.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        Answers answers = new Answers();
        app().getFeedManager().getFeed(SCHOOLS, -1L, answers);
        Socket connection = silent.accept();
        await("the sync notification", () -> notifications.getNotification(HSSN.NETWORK_ACTIVITY_ID) != null);
        silent.close();
        connection.close();
        await("the failure", () -> answers.count() == 1);
        assertEquals(418, answers.downloaded.get(0).getStatusCode());
        assertNull(notifications.getNotification(HSSN.NETWORK_ACTIVITY_ID));
    }
}
