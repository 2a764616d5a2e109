/*
 * Covers My Teams from several sides: the followed-team rows, the empty state, the promo header
 * and its inline link, the push question and pushed alerts, the menu, and the advert slot. Most
 * tests launch the activity, follow teams, and then wait for the list or a server request to show
 * the result, because loading happens off the test thread. openedUrl reads each url opened in the
 * in-app browser and also checks that the started activity is LocalWebViewActivity. Push state is
 * read from the stored flag and from the Parse installation's channels.
 */
package com.selvevio.hssn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.selvevio.hssn.AppTestBase;
import com.selvevio.hssn.R;
import com.selvevio.hssn.notification.ParseManager;
import com.selvevio.hssn.widget.AdvertWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * My Teams: its list, promo header, push question and alerts, buttons, menu and advert.
 */
public class MyTeamsTest extends AppTestBase {

    /**
     * Maps an adapter position to a child by subtracting the first visible position. It returns
     * null when that position is not laid out.
     */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Casts the found view to TextView, so the id must name a TextView in the given parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent, fails unless it targets LocalWebViewActivity, and returns the
     * url it carries.
     */
    private static String openedUrl() {
        Intent intent = nextStarted();
        assertEquals(LocalWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL);
    }

    /** Followed teams in saved order with sport, record, logo and live reporting. */
    @Test
    public void followedTeamsAreListedWithSportRecordAndLogo() throws Exception {
        MyTeamsActivity activity = launch().get();
        follow(101, 1, -1);
        follow(105, 1, -1);
        ListView list = activity.getListView();
        // row 0 is the promo header
        await("both teams", () -> list.getChildCount() >= 3 && row(list, 2).findViewById(R.id.add_item_row_text) != null
                && text(row(list, 2), R.id.add_item_row_text).length() > 0);
        // Row 1 is the first followed team. Follow order puts Football first and Basketball
        // second.
        View football = row(list, 1);
        assertEquals("Central High Football", text(football, R.id.add_item_row_text));
        // Non-breaking spaces in the sport-and-record text are replaced before the comparison.
        assertEquals("Football   W7   L3   T1", text(football, R.id.sport_name_and_scores).replace('\u00a0', ' '));
        assertEquals("Central High Boys Basketball", text(row(list, 2), R.id.add_item_row_text));
        ImageView logo = football.findViewById(R.id.team_logo_image);
        // Waits until the logo is a bitmap 60 pixels wide, because the logo arrives later than the
        // row.
        await("the logo", () -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 60);
        assertTrue(activity.getDelegate().getLeftButton().isShown());
        // Only Football shows the live-reporting button; Basketball's row hides it. The button
        // opens the team page in the in-app browser.
        assertFalse(row(list, 2).findViewById(R.id.live_reporting).isShown());
        football.findViewById(R.id.live_reporting).performClick();
        assertEquals("http://scores.example/m/school/central-high/football/#cmpid=hssports_app", openedUrl());
    }

    /** With no teams, no Edit; the empty state's buttons work. */
    @Test
    public void withoutTeamsTheEmptyStateOffersItsButtons() throws Exception {
        MyTeamsActivity activity = launch().get();
        // With no followed teams there is no Edit button, and the empty layout is shown.
        assertFalse(activity.getDelegate().getLeftButton().isShown());
        View empty = activity.findViewById(R.id.empty_my_team_layout);
        assertTrue(empty.isShown());
        // Add Team starts AddTeamActivity directly, while submit-score and the website link open
        // urls in the in-app browser.
        empty.findViewById(R.id.add_team_button).performClick();
        assertEquals(AddTeamActivity.class.getName(), nextStarted().getComponent().getClassName());
        empty.findViewById(R.id.submit_score_button).performClick();
        assertEquals("http://scores.example/m/submit/#cmpid=hssports_app", openedUrl());
        TextView website = empty.findViewById(R.id.link_to_website_button);
        assertEquals("Visit sportsnews.example", website.getText().toString());
        website.performClick();
        assertEquals("http://scores.sportsnews.example/m/#cmpid=hssports_app", openedUrl());
    }

    /** The promo header, its tap and its link, and its removal. */
    @Test
    public void promoHeaderOpensItsUrlAndItsLinkAndGoesWhenThePromoDoes() throws Exception {
        ActivityController<MyTeamsActivity> controller = launch();
        MyTeamsActivity activity = controller.get();
        follow(101, 1, -1);
        ListView list = activity.getListView();
        // The promo counts as one header view, and it is child 0 once a team row is also laid out.
        await("the promo header", () -> list.getHeaderViewsCount() == 1 && list.getChildCount() > 1);
        View header = row(list, 0);
        assertEquals("State playoffs this weekend", text(header, R.id.featured_event_title));
        // Tapping the header outside its link opens the promo's own url.
        header.performClick();
        assertEquals("http://scores.example/m/promo/", openedUrl());

        TextView content = header.findViewById(R.id.featured_event_content);
        Layout layout = content.getLayout();
        // Aims two characters into the link text so that the touch lands inside the span and not
        // on its edge. x and y come from the text layout plus padding, with y 2 pixels below the
        // line top.
        int offset = content.getText().toString().indexOf("See the brackets") + 2;
        float x = layout.getPrimaryHorizontal(offset) + content.getTotalPaddingLeft();
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + content.getTotalPaddingTop() + 2;
        MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        // An ACTION_UP passed through the movement method is enough to fire the link span, which
        // opens the playoffs url.
        content.getMovementMethod().onTouchEvent(content, (Spannable) content.getText(), up);
        assertEquals("http://scores.example/m/playoffs/", openedUrl());
        float yFirst = layout.getLineTop(0) + content.getTotalPaddingTop() + 2;
        MotionEvent beside = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, content.getTotalPaddingLeft() + 2, yFirst, 0);
        // A touch at the start of the first line, away from the link, falls back to the header's
        // url.
        content.getMovementMethod().onTouchEvent(content, (Spannable) content.getText(), beside);
        assertEquals("http://scores.example/m/promo/", openedUrl());

        // Removing the promo from the served data and then pausing and resuming makes the activity
        // reload, and the header must go.
        server.getData().remove("promo");
        controller.pause().resume();
        await("the header to go", () -> list.getHeaderViewsCount() == 0);
    }

    /**
     * Reads the channels without waiting, so callers settle first. A null list comes back as
     * empty.
     */
    private static List<String> channels() {
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        return channels == null ? Arrays.<String>asList() : channels;
    }

    /** Yes subscribes the followed teams' channels; the question is asked once. */
    @Test
    public void pushQuestionYesSubscribesFollowedTeamsAndIsNotAskedAgain() throws Exception {
        launch();
        follow(101, 1, -1);
        // Following the first team raises the push question as a dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertTrue(ParseManager.isPushNotificationEnabled());
        assertEquals(Arrays.asList("Team_101"), channels());
        // Once push is on, following another team adds its channel without asking again.
        follow(105, 1, -1);
        assertTrue(channels().contains("Team_105"));

        // Resetting clears the latest dialog, so a null read proves that a new My Teams did not
        // ask again.
        ShadowDialog.reset();
        start(MyTeamsActivity.class, null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** An alert pushed to a followed team's channel shows, and its tap opens the app. */
    @Test
    public void pushedAlertShowsANotificationThatOpensTheApp() throws Exception {
        launch();
        follow(101, 1, -1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // Builds the broadcast that the Parse push receiver listens for, addressed to the first
        // subscribed channel, Team_101, with the alert text as JSON data.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("alert", "Final: Central 21, East 14").toString())
                .putExtra("com.parse.Channel", channels().get(0));
        app().sendBroadcast(push);
        settle(100);

        // Exactly one notification must be posted, titled HS Sports with the alert as its text.
        // Its tap intent is an OPEN broadcast for this package.
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("HS Sports", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Final: Central 21, East 14", shadowOf(shown.get(0)).getContentText().toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("com.parse.push.intent.OPEN", open.getAction());
        assertEquals(app().getPackageName(), open.getPackage());
        // Parse's receiver starts the launch activity with startActivities, which Robolectric does not record.
        assertEquals(SplashActivity.class.getName(),
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent().getClassName());
    }

    @Test
    public void pushQuestionBackSavesOffWithoutChannels() throws Exception {
        launch();
        follow(101, 1, -1);
        // Cancelling the dialog counts as no: push stays off and no channels are set, yet the
        // question is stored as answered.
        ShadowDialog.getLatestDialog().cancel();
        settle(100);
        assertFalse(ParseManager.isPushNotificationEnabled());
        assertTrue(channels().isEmpty());
        assertTrue(activityPreferencesAnswered());
    }

    /**
     * Reads the flag that MyTeamsActivity stores once the push question is answered; it defaults
     * to false when unset.
     */
    private static boolean activityPreferencesAnswered() {
        return app().getSharedPreferences(MyTeamsActivity.NOTIFICATION_PREFERENCE, 0)
                .getBoolean(MyTeamsActivity.PARSE_PUSH_CONFIRMATION, false);
    }

    /** The menu re-reads the followed teams and opens settings. */
    @Test
    public void menuRefreshReadsTheTeamsAgainAndSettingsOpens() throws Exception {
        MyTeamsActivity activity = launch().get();
        follow(101, 1, -1);
        settle(500);
        // Counts myteams requests before the refresh so that the wait can require a new one,
        // beyond those made by following. The refresh must also ask with the followed id list in
        // this exact form.
        long before = server.getRequests().stream().filter(r -> r.startsWith("/mapp/myteams/")).count();
        shadowOf(activity).clickMenuItem(R.id.refresh_item);
        await("another myteams request", () -> server.getRequests().stream()
                .filter(r -> r.equals("/mapp/myteams/?aff=5&teams=101,")).count() > 0
                && server.getRequests().stream().filter(r -> r.startsWith("/mapp/myteams/")).count() > before);
        shadowOf(activity).clickMenuItem(R.id.settings_item);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The visible slot loads the advert through the template; a tap opens the browser. */
    @Test
    public void advertLoadsInTheVisibleSlotAndItsLinkOpensTheBrowser() throws Exception {
        MyTeamsActivity activity = launch().get();
        AdvertWebView slot = activity.findViewById(R.id.advert_web_view_empty);
        ShadowWebView web = shadowOf(slot);
        await("the advert", () -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        // The advert html must load the script by its relative name and set a height. The script
        // itself is written to the files directory and carries the advert url.
        assertTrue(html, html.contains("src=\"real_media_advert.js\"") && html.contains("height:"));
        String script = new String(Files.readAllBytes(new File(activity.getFilesDir(), "real_media_advert.js").toPath()));
        assertTrue(script.contains("http://publisher.example/advert/"));
        // A url that the advert's client is asked to load opens an external browser through
        // ACTION_VIEW.
        web.getWebViewClient().shouldOverrideUrlLoading(slot, "http://publisher.example/advert/");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://publisher.example/advert/", browser.getDataString());
        // The other slot never loads anything, because with no teams the empty-state slot is the
        // visible one.
        assertNull(shadowOf(activity.<AdvertWebView>findViewById(R.id.advert_web_view)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void aFailedAdvertRequestHidesTheSlot() throws Exception {
        // Copies the served advert entry and sets its status to 500, so the advert request fails.
        server.getData().put("advert", new JSONObject(server.getData().getJSONObject("advert").toString()).put("status", 500));
        ActivityController<MyTeamsActivity> controller = Robolectric.buildActivity(MyTeamsActivity.class).setup();
        View slot = controller.get().findViewById(R.id.advert_web_view_empty);
        settle(300);
        // The slot is forced visible before the pause and resume, so a change to GONE must come
        // from the failed reload.
        slot.setVisibility(View.VISIBLE);
        controller.pause().resume();
        await("the slot to hide", () -> slot.getVisibility() == View.GONE);
    }
}
