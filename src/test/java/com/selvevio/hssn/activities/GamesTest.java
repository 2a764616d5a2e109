/*
 * Checks the games screen for a followed team: the banner row at the top, the score rows below it,
 * paging of older games, and the url each tap opens. open reaches the screen the way a user would,
 * through My Teams. It checks the team id passed in the intent, starts GamesActivity with that
 * intent and waits until the adapter holds the expected games. Rows are flattened with text() so
 * that a whole row's layout can be compared as one string. Tests that edit the served JSON must do
 * so before calling open, because the data is read while the screen loads.
 */
package com.selvevio.hssn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevio.hssn.AppTestBase;
import com.selvevio.hssn.R;
import com.selvevio.hssn.widget.GameBanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/**
 * A team's games, their banners and rows, paging, and what they open.
 */
public class GamesTest extends AppTestBase {

    /** The shown text of a view and its children, joined with " | ". */
    private static String text(View view) {
        // Non-breaking spaces, such as those between W, L and T in the record, become plain spaces
        // so that expected strings can be typed normally.
        return shownText(view, " | ").replace('\u00a0', ' ');
    }

    /** Follows the team, taps it on My Teams (row 0 is the promo) and waits for its games. */
    private static GamesActivity open(long teamId, int games) throws Exception {
        MyTeamsActivity myTeams = launch().get();
        follow(teamId, 1, -1);
        ListView teams = myTeams.getListView();
        await("the team row", () -> teams.getChildCount() >= 2);
        // Adapter position 1 is tapped because position 0 is the promo header.
        teams.performItemClick(teams.getChildAt(1), 1, 0);
        Intent intent = nextStarted();
        // The team id must reach GamesActivity as a long extra; -1 is the fallback, so a missing
        // extra fails the comparison.
        assertEquals(Long.valueOf(teamId), Long.valueOf(intent.getLongExtra(GamesActivity.EXTRA_KEY_TEAM_ID, -1)));
        GamesActivity activity = start(GamesActivity.class, intent);
        ListView list = activity.getListView();
        // The adapter count minus one must equal the expected games, so the adapter holds one item
        // beyond the games. Children must also be laid out before any row is read.
        await(games + " games", () -> list.getAdapter().getCount() - 1 == games && list.getChildCount() > 0);
        // The extra settle lets work still pending after the first layout finish before rows are
        // compared.
        settle(1500);
        return activity;
    }

    /**
     * Selects the position so that it is laid out, runs the main looper so the selection applies,
     * then measures and lays out by hand. The child index is the position minus the first visible
     * position; for example, position 12 with first visible 9 gives child 3.
     */
    private static View row(GamesActivity activity, int position) {
        ListView list = activity.getListView();
        list.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** An upcoming game leads with its preview; older rows show period tables; paging runs to the end. */
    @Test
    public void teamGamesShowThePreviewThenOlderGamesAndPageToTheEnd() throws Exception {
        // Team 101 starts with 11 games: row 0 is the upcoming game's preview, and rows 1 and 2
        // are older games with period tables.
        GamesActivity activity = open(101, 11);
        assertEquals("Central High Football", activity.getDelegate().getTitleBarTextView().getText().toString());
        assertEquals(" | Football | W7   L3   T1 | Next Game | Northwood High Football | Central High Football"
                + " | State Semifinal: Central High vs Northwood High | Friday 01/08 | 7:00PM"
                + " | Central High Football Scores & Schedule", text(row(activity, 0)));
        // A game with fewer periods filled shows Total in the last column; a finished game shows
        // Final and marks each team W or L.
        assertEquals(" | 12/14 | 1 | 2 | 3 | 4 | Total | Eastside Academy Football | 7 | 3 | 10"
                + " | Central High Football | 0 | 14 | 14", text(row(activity, 1)));
        assertEquals(" | 11/06 | 1 | 2 | 3 | 4 | Final | Northwood High Football (L) | 0 | 0 | 10 | 3 | 13"
                + " | Central High Football (W) | 17 | 0 | 0 | 7 | 24", text(row(activity, 2)));

        ListView list = activity.getListView();
        // Bringing row 10 into view fetches the next page, which grows the games from 11 to 13.
        // Row 12 is then the last, and reaching it shows the no-more-games text with the progress
        // view hidden.
        row(activity, 10);
        await("page 2", () -> list.getAdapter().getCount() - 1 == 13);
        row(activity, 12);
        await("the end of the schedule", () -> activity.findViewById(R.id.no_more_games_text).isShown());
        // Pins the exact form of the paging request made after the second page.
        assertTrue(server.getRequests().contains("/mapp/schedule/?aff=5&team_id=101&game_id=5013&page=3&per_page=10"));
        assertFalse(activity.findViewById(R.id.load_more_games_progress_view).isShown());

        // A game row opens its game page in the in-app browser, with #cmpid=hssports_app appended.
        // The right title-bar button opens the team page the same way.
        row(activity, 2).performClick();
        Intent game = nextStarted();
        assertEquals("http://scores.example/m/game/5011/#cmpid=hssports_app",
                game.getStringExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL));
        activity.getDelegate().getRightButton().performClick();
        assertEquals("http://scores.example/m/school/central-high/football/#cmpid=hssports_app",
                nextStarted().getStringExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL));
        RoboMenu menu = new RoboMenu(activity);
        // For a team with games, onCreateOptionsMenu returns true and the menu holds a refresh
        // item; the no-games test expects false.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.refresh_item));
        shadowOf(activity).clickMenuItem(R.id.settings_item);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A game in progress leads with its box score; its live button opens the team page. */
    @Test
    public void aGameInProgressLeadsWithItsBoxScoreAndLiveButton() throws Exception {
        GamesActivity activity = open(102, 5);
        View banner = row(activity, 0);
        // Row 0 must be the GameBanner view itself and not a wrapper holding it.
        assertTrue(banner instanceof GameBanner);
        // no final period yet, so no score beside the names
        assertEquals(" | Football | W2   L2   T0 | In Progress | Eastside Academy Football | Central High Football"
                + " | Live | 12/14 | 1 | 2 | 3 | 4 | Total | Eastside Academy Football | 7 | 3 | 10"
                + " | Central High Football | 0 | 14 | 14 | Eastside Academy Football Scores & Schedule", text(banner));
        banner.findViewById(R.id.live_reporting).performClick();
        assertEquals("http://scores.example/m/school/eastside-academy/football/#cmpid=hssports_app",
                nextStarted().getStringExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL));
    }

    /** A multi-team game with overtimes shows its last four periods beside the total. */
    @Test
    public void aMultiTeamGameWithOvertimesShowsItsLastPeriods() throws Exception {
        // Rewrites the twelfth served game in place, giving it six periods plus a total and a
        // third team, 103.
        JSONObject game = server.getData().getJSONArray("games").getJSONObject(11);
        game.put("periods", new JSONArray("[\"1\", \"2\", \"3\", \"4\", \"OT\", \"2OT\", \"Total\"]"));
        JSONArray teams = game.getJSONArray("teams");
        teams.getJSONObject(0).put("scores", new JSONArray("[\"7\", \"3\", \"0\", \"0\", \"3\", \"7\", \"20\"]"));
        teams.getJSONObject(1).put("scores", new JSONArray("[\"0\", \"7\", \"3\", \"0\", \"3\", \"3\", \"16\"]"));
        teams.put(new JSONObject("{\"team\": 103, \"scores\": [\"3\", \"0\", \"0\", \"7\", \"0\", \"0\", \"10\"]}"));
        GamesActivity activity = open(102, 5);
        // Only the last four periods sit beside the total. For the first team, 7, 3, 0, 0, 3, 7,
        // 20 becomes 0, 0, 3, 7 and then 20. The teams are numbered 1 to 3 in the order shown.
        assertTrue(text(row(activity, 0)).contains(" | 1. Eastside Academy Football | 0 | 0 | 3 | 7 | 20"
                + " | 2. Central High Football | 3 | 0 | 3 | 3 | 16 | 3. Northwood High Football | 0 | 7 | 0 | 0 | 10"));
    }

    /** A multi-team event lists its ranked teams, opens with More and closes with Less. */
    @Test
    public void aMultiTeamEventListsItsTeamsWithMoreAndLess() throws Exception {
        GamesActivity activity = open(107, 2);
        View banner = row(activity, 0);
        assertEquals(" | Boys Cross Country | W0   L0   T0 | Final Score | 11/07/2026 | Regional Cross Country Championship"
                + " | 3 Teams | 1. Eastside Academy Boys Cross Country | 73 | 2. Northwood High Boys Cross Country | 61"
                + " | 3. Central High Boys Cross Country | 49 | More | Central High Boys Cross Country Scores & Schedule",
                text(banner));
        // More expands the event's teams and turns the button into Less. The row is fetched again
        // after each settle because the list rebinds it.
        banner.findViewById(R.id.more_less_button).performClick();
        settle(300);
        assertEquals("Less", ((TextView) row(activity, 0).findViewById(R.id.more_less_button)).getText().toString());
        row(activity, 0).findViewById(R.id.more_less_button).performClick();
        settle(300);
        assertEquals("More", ((TextView) row(activity, 0).findViewById(R.id.more_less_button)).getText().toString());
        // The second event row shows only its date, its name and its team count.
        assertEquals(" | 10/17 | County Cross Country Invitational | 3 Teams", text(row(activity, 1)));
    }

    /** An event between two teams shows the winner and loser with their totals. */
    @Test
    public void aTwoTeamEventShowsTheResult() throws Exception {
        // Team 105 has one game, a two-team event: the winner is marked W and the loser L, each
        // with a total.
        GamesActivity activity = open(105, 1);
        assertTrue(text(row(activity, 0)).endsWith(" | 12/05 | Central High Boys Basketball (W) | 58"
                + " | Westfield High Boys Basketball (L) | 51"));
    }

    /** A team without games shows the no-games banner with its sport and record, and no menu. */
    @Test
    public void aTeamWithoutGamesShowsTheNoGamesBanner() throws Exception {
        MyTeamsActivity myTeams = launch().get();
        follow(110, 5, -1);
        ListView teams = myTeams.getListView();
        await("the team row", () -> teams.getChildCount() >= 2);
        teams.performItemClick(teams.getChildAt(1), 1, 0);
        // The activity starts from the intent that the My Teams tap produced, as open does, but
        // without waiting for a game count, because there are none.
        GamesActivity activity = start(GamesActivity.class, nextStarted());
        settle(1000);
        // With no games, the list is hidden and the no-games box shows instead. Its submit-score
        // link carries the team id, 110.
        assertFalse(activity.getListView().isShown());
        View noGames = activity.findViewById(R.id.no_game_result_box);
        assertEquals(" | Girls Soccer | W0   L0   T0 | No recent games", text(noGames));
        activity.findViewById(R.id.submit_score_button).performClick();
        assertEquals("http://scores.example/m/submit/?team=110#cmpid=hssports_app",
                nextStarted().getStringExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL));
        // onCreateOptionsMenu returns false here, so no menu is shown.
        assertFalse(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }
}
