/*
 * Drives the in-app browser and the settings screen under Robolectric, checking each through its
 * views and shadows. The browser test gives page events straight to the WebView's client through
 * ShadowWebView, because no real page loads. It then checks that the back arrow gains a listener
 * and a different bitmap, and that back and refresh taps reach the WebView. The settings test
 * toggles the push checkbox and, after each tap, reads the stored flag and the Parse
 * installation's channels. It then taps About and Terms and checks the view intents they start.
 */
package com.selvevio.hssn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.parse.ParseInstallation;
import com.selvevio.hssn.AppTestBase;
import com.selvevio.hssn.R;
import com.selvevio.hssn.notification.ParseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;

/**
 * The in-app browser and settings.
 */
public class BrowserAndSettingsTest extends AppTestBase {

    /**
     * Returns the bitmap behind an ImageView so that two reads can be compared by identity; the
     * cast throws if the arrow's drawable is not a BitmapDrawable.
     */
    private static Bitmap arrow(LocalWebViewActivity activity, int id) {
        return ((BitmapDrawable) activity.<ImageView>findViewById(id).getDrawable()).getBitmap();
    }

    private static List<String> channels() throws InterruptedException {
        // Waits before reading, because the subscribe or unsubscribe after a tap may not have
        // reached the installation yet. A null list comes back as empty, so callers can compare
        // without null checks.
        settle(200);
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        return channels == null ? Collections.<String>emptyList() : channels;
    }

    @Test
    public void browserLoadsTheUrlAndItsArrowsFollowTheHistory() throws Exception {
        LocalWebViewActivity activity = start(LocalWebViewActivity.class, new Intent()
                .putExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL, "http://scores.example/m/game/5011/"));
        WebView web = activity.findViewById(R.id.local_web_view_web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://scores.example/m/game/5011/", shadow.getLastLoadedUrl());
        Bitmap disabled = arrow(activity, R.id.back_button);
        assertFalse(activity.findViewById(R.id.back_button).hasOnClickListeners());

        // Asking the client to handle a new url stands in for a link tap. The refresh button must
        // stay hidden until the page reports that it has finished.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://scores.example/m/game/5012/");
        assertFalse(activity.findViewById(R.id.refresh_button).isShown());
        // The history is set by hand because no real navigation happens. onPageFinished then finds
        // a back entry, which is what enables the back arrow.
        shadow.setCanGoBack(true);
        shadow.pushEntryToHistory("http://scores.example/m/game/5011/");
        shadow.pushEntryToHistory("http://scores.example/m/game/5012/");
        shadow.getWebViewClient().onPageFinished(web, "http://scores.example/m/game/5012/");
        assertTrue(activity.findViewById(R.id.refresh_button).isShown());
        assertTrue(activity.findViewById(R.id.back_button).hasOnClickListeners());
        // assertNotSame compares identity, so this holds only if the arrow's drawable was replaced
        // with a new bitmap.
        assertNotSame(disabled, arrow(activity, R.id.back_button));
        activity.findViewById(R.id.back_button).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        activity.findViewById(R.id.refresh_button).performClick();
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void settingsShowsTheSavedStateAndSubscribesOrUnsubscribes() throws Exception {
        launch();
        follow(101, 1, -1);
        // Stores push as off before the screen opens, so the checkbox must start unchecked
        // whatever the launch recorded.
        ParseManager.saveNotificationState(false);
        SettingsActivity settings = start(SettingsActivity.class, null);
        CheckBox push = settings.findViewById(R.id.settings_notifications_checkbox);
        assertFalse(push.isChecked());
        push.performClick();
        assertTrue(ParseManager.isPushNotificationEnabled());
        // With only team 101 followed, turning push on subscribes exactly Team_101, and turning it
        // off empties the list.
        assertEquals(Collections.singletonList("Team_101"), channels());
        push.performClick();
        assertFalse(ParseManager.isPushNotificationEnabled());
        assertTrue(channels().isEmpty());
        // A fresh SettingsActivity reads the state again, which proves that off was saved and not
        // only shown.
        assertFalse(start(SettingsActivity.class, null).<CheckBox>findViewById(R.id.settings_notifications_checkbox).isChecked());

        settings.findViewById(R.id.settings_about_button).performClick();
        Intent about = nextStarted();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("http://www.publisher.example/mobile-device/app/about/?hssn", about.getDataString());
        settings.findViewById(R.id.settings_terms_button).performClick();
        assertEquals("http://www.publisher.example/mobile-device/app/terms-and-conditions/?hssn", nextStarted().getDataString());
    }
}
