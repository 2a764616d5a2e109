/*
 * Drives the add-team screens against the feed server's data. The tests cover the schools and
 * sports list with its sections and search filter, following and unfollowing from a school's or a
 * sport's team list, and the error toast when a feed fails. Lists fill from background downloads,
 * so each test waits with await until a list reaches the row count its data gives before asserting
 * anything. Clicks go through performItemClick with the adapter's id, and a screen opened by a
 * click is read back from nextStarted and then built by the test.
 */
package com.selvevio.hssn.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.selvevio.hssn.AppTestBase;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Sport;
import com.selvevio.hssn.db.Team;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Adding a team from the schools or sports lists, by school and by sport, and the feed errors on
 * the screen that asked.
 */
public class AddTeamTest extends AppTestBase {

    /**
     * Assumes every adapter item is its display String; the cast fails for any other item.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    /**
     * The row count is the wait condition, so it must match the data. A wrong count times out
     * after ten seconds instead of failing an assert.
     */
    private static <T extends BaseAddTeamActivity> T open(Class<T> type, Intent intent, int rows) throws InterruptedException {
        T activity = start(type, intent);
        await(rows + " rows", () -> activity.getListView().getAdapter().getCount() == rows);
        return activity;
    }

    /**
     * Returns the intent the click recorded without opening that screen.
     */
    private static Intent rowIntent(AddTeamActivity activity, String name) {
        ListView list = activity.getListView();
        int position = names(list).indexOf(name);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return nextStarted();
    }

    /** Schools sorted with sections, the sports toggle, the search box and Done. */
    @Test
    public void addTeamListsSchoolsOrSportsAndFilters() throws Exception {
        launch();
        // With a null intent the screen lists schools, five of them in the data.
        AddTeamActivity activity = open(AddTeamActivity.class, null, 5);
        ListView list = activity.getListView();
        assertEquals("[Central High, Eastside Academy, Northwood High, Riverside Prep, Westfield High]", names(list).toString());
        // One section per initial letter, in list order.
        assertArrayEquals(new Object[] { "C", "E", "N", "R", "W" }, ((SectionIndexer) list.getAdapter()).getSections());
        assertFalse(activity.findViewById(R.id.loading_message).isShown());

        CompoundButton school = activity.findViewById(R.id.school_button);
        CompoundButton sport = activity.findViewById(R.id.sport_button);
        // The sports list loads asynchronously, hence the await. Checking sport turns the school
        // button off.
        sport.performClick();
        await("the sports", () -> names(list).contains("Football"));
        assertEquals("[Basketball (Boys), Cross Country (Boys), Football, Soccer (Girls), Volleyball (Girls)]", names(list).toString());
        assertFalse(school.isChecked());
        // Tapping the already checked sport button leaves it checked.
        sport.performClick();
        assertTrue(sport.isChecked());
        school.performClick();
        await("the schools", () -> names(list).contains("Central High"));
        assertFalse(sport.isChecked());

        EditText search = activity.findViewById(R.id.search_box);
        // The match ignores case: "HIGH" keeps the three names containing "High" and drops
        // Eastside Academy and Riverside Prep.
        search.setText("HIGH");
        assertEquals("[Central High, Northwood High, Westfield High]", names(list).toString());
        search.setText("zzz");
        assertEquals(0, list.getAdapter().getCount());
        // The delete icon clears the search, which brings back all five rows.
        activity.findViewById(R.id.search_delete_icon).performClick();
        assertEquals(5, list.getAdapter().getCount());

        // Done is the title bar's right button. It returns to My Teams with CLEAR_TOP, which
        // closes any activities above My Teams in the task.
        activity.getDelegate().getRightButton().performClick();
        Intent done = nextStarted();
        assertEquals(MyTeamsActivity.class.getName(), done.getComponent().getClassName());
        assertTrue((done.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Each row maps to its own letter's section, with a filter and after it is cleared. */
    @Test
    public void rowsMapToTheirLetterSectionWithAndWithoutAFilter() throws Exception {
        // Adds a sixth school before the launch, so two names now start with E, and Eastfield High
        // sorts before Eastside Academy.
        server.getData().getJSONArray("schools").put(new JSONObject().put("id", 6).put("name", "Eastfield High"));
        launch();
        AddTeamActivity activity = open(AddTeamActivity.class, null, 6);
        SectionIndexer sections = (SectionIndexer) activity.getListView().getAdapter();
        EditText search = activity.findViewById(R.id.search_box);
        // Example: "east" leaves Eastfield High and Eastside Academy, both under E, so position 1
        // maps to section 0 of the filtered list.
        search.setText("east");
        assertEquals(0, sections.getSectionForPosition(1));
        search.setText("");
        // Cleared, the list has six rows again: Central, Eastfield, Eastside, Northwood,
        // Riverside, Westfield. Position 2, Eastside Academy, is in E at index 1, and position 5,
        // Westfield High, is in W at index 4.
        assertArrayEquals(new Object[] { "C", "E", "N", "R", "W" }, sections.getSections());
        assertEquals(1, sections.getSectionForPosition(2));
        assertEquals(4, sections.getSectionForPosition(5));
    }

    /** A school's teams; a tap follows and unfollows; Add All follows each team once. */
    @Test
    public void addBySchoolFollowsTheSchoolsTeams() throws Exception {
        launch();
        AddTeamActivity schools = open(AddTeamActivity.class, null, 5);
        AddTeamBySchoolActivity activity = open(AddTeamBySchoolActivity.class, rowIntent(schools, "Central High"), 3);
        ListView list = activity.getListView();
        assertEquals("Central High", activity.getDelegate().getTitleBarTextView().getText().toString());
        assertEquals("[Basketball (Boys), Cross Country (Boys), Football]", names(list).toString());

        // Position 2 is Football, team 101. The follow is recorded at once, while the team's name
        // and ids arrive later from the feed.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        assertTrue(models().isMyTeam(101L));
        SQLiteDatabase db = app().getWritableDatabase();
        await("the followed team from the feed", () -> {
            try {
                Team team = Team.teamForId(101L, db);
                return "Central High Football".equals(team.getTeamName());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Team team = Team.teamForId(101L, db);
        // These ids come from the feed: school 1 and sport 1 for Central High Football.
        assertEquals(Long.valueOf(1L), team.getSchoolId());
        assertEquals(Long.valueOf(1L), team.getSportId());
        assertTrue(team.isUserTeam());
        // A Sport with only its id set is used to select sport 4 from the database, whose stored
        // name is worded differently from the list's "Cross Country (Boys)".
        Sport sport = new Sport();
        sport.setSportId(4L);
        assertEquals("Boys Cross Country", ((Sport) sport.selectAll(db).get(0)).getName());

        // A second tap on the same row unfollows: the team row stays but loses its user-team flag.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        assertFalse(Team.teamForId(101L, db).isUserTeam());

        // Add All is pressed twice, and teams 101, 105 and 107 still end up followed once each,
        // with one row apiece.
        activity.findViewById(R.id.single_button).performClick();
        activity.findViewById(R.id.single_button).performClick();
        assertEquals(3, Team.selectOrderedUserTeams(db).size());
        assertEquals(3, new Team().countWhere(db, "teamId IN (101, 105, 107)"));
    }

    /** A sport's teams; a tap follows with the sport id. */
    @Test
    public void addBySportFollowsWithTheSport() throws Exception {
        launch();
        AddTeamActivity schools = open(AddTeamActivity.class, null, 5);
        ((CompoundButton) schools.findViewById(R.id.sport_button)).performClick();
        await("the sports", () -> names(schools.getListView()).contains("Football"));
        AddTeamBySportActivity activity = open(AddTeamBySportActivity.class, rowIntent(schools, "Football"), 4);
        ListView list = activity.getListView();
        assertEquals("[Central High Football, Eastside Academy Football, Northwood High Football, Riverside Prep Football]",
                names(list).toString());
        // Position 1 is team 102. This follow is checked in the database at once, with no wait.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Team team = Team.teamForId(102L, app().getWritableDatabase());
        assertEquals(Long.valueOf(1L), team.getSportId());
        assertTrue(team.isUserTeam());
        // A second tap unfollows it again.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertFalse(models().isMyTeam(102L));
    }

    /** An HTTP error and a refused connection each show the toast; the spinner follows progress. */
    @Test
    public void feedErrorsShowTheToastOnTheScreenThatAsked() throws Exception {
        // The server answers the all-schools path with 500. The screen is started without a
        // launch, so the error arises on the add-team screen itself.
        server.getData().put("errors", new JSONObject().put("/mapp/allschools/", 500));
        AddTeamActivity activity = start(AddTeamActivity.class, null);
        await("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Sorry there was a problem refreshing the data. 500"));
        // After the error, the empty layout shows in place of rows.
        assertTrue(activity.findViewById(R.id.empty_layout).isShown());

        ShadowToast.reset();
        int closed;
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening
        // there, so a proxy pointed at it refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // This changes the proxy port for the whole JVM, so every later HTTP request in this test
        // fails to connect.
        System.setProperty("http.proxyPort", String.valueOf(closed));
        // The sport screen for sport 1 fails with the network message rather than a status code.
        start(AddTeamBySportActivity.class, new Intent().putExtra(AddTeamBySportActivity.EXTRA_KEY_SPORT_ID, 1L));
        await("the network toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry there was a problem refreshing the data. Please check your network settings and try again.",
                ShadowToast.getTextOfLatestToast());

        // notifyProgress and endProgress are app-wide, so the first add-team screen, still alive,
        // shows and then hides its spinner once the posted work has run.
        app().notifyProgress();
        settle(100);
        assertTrue(shown(activity, R.id.title_progressbar_parent));
        app().endProgress();
        settle(100);
        assertFalse(shown(activity, R.id.title_progressbar_parent));
    }
}
