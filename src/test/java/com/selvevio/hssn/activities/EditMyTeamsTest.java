/*
 * Exercises the screen for editing followed teams: rows are reordered by dragging the move handle
 * and removed through a two-step confirm. openEdit follows three teams on My Teams, taps its Edit
 * button and starts the edit activity with the intent that tap produced, so every test begins from
 * the same three rows. Drags are raw MotionEvents sent to the ListView in the list's own
 * coordinates. Results are checked in the visible rows, and also in what a new My Teams screen or
 * the database reads back.
 */
package com.selvevio.hssn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevio.hssn.AppTestBase;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Team;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit my teams: reorder by dragging, remove with confirmation.
 */
public class EditMyTeamsTest extends AppTestBase {

    /**
     * Collects names from the laid-out rows only. Children without the name view are skipped, so
     * the result can be shorter than the adapter's count.
     */
    private static List<String> shownNames(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.add_item_row_text);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static EditMyTeamsActivity openEdit() throws Exception {
        MyTeamsActivity myTeams = launch().get();
        follow(101, 1, -1);
        follow(105, 1, -1);
        follow(107, 1, -1);
        // The Edit button appears only once followed teams reach the list, so it is awaited before
        // the tap.
        await("the Edit button", () -> myTeams.getDelegate().getLeftButton().isShown());
        myTeams.getDelegate().getLeftButton().performClick();
        EditMyTeamsActivity edit = start(EditMyTeamsActivity.class, nextStarted());
        await("three rows", () -> shownNames(edit.getListView()).size() == 3);
        return edit;
    }

    private static void touch(ListView list, int action, float x, float y) {
        // Each event uses downTime 0 and the current uptime. x and y are relative to the list, so
        // callers must subtract the list's window origin.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void dragByTheHandleReordersAndDoneSavesTheOrder() throws Exception {
        EditMyTeamsActivity edit = openEdit();
        ListView list = edit.getListView();
        assertEquals("[Central High Football, Central High Boys Basketball, Central High Boys Cross Country]",
                shownNames(list).toString());
        View handle = list.getChildAt(0).findViewById(R.id.move_handle_icon);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Converts the handle's window position into list coordinates and aims at its centre. For
        // example, a handle at window x 400, in a list at window x 0, with width 48, gives x 424.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, at[1] - origin[1] + handle.getHeight() / 2f);
        // Moving to 10 pixels below the top of the third row drops the first row there, so
        // Football ends last and the other two move up.
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(2).getTop() + 10);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 10);
        settle(100);
        assertEquals("[Central High Boys Basketball, Central High Boys Cross Country, Central High Football]",
                shownNames(list).toString());

        // The left button acts as Done here: it saves the order and finishes, and a new My Teams
        // screen must show the same order.
        edit.getDelegate().getLeftButton().performClick();
        assertTrue(edit.isFinishing());
        MyTeamsActivity again = start(MyTeamsActivity.class, null);
        await("the saved order", () -> shownNames(again.getListView()).size() == 3);
        assertEquals("[Central High Boys Basketball, Central High Boys Cross Country, Central High Football]",
                shownNames(again.getListView()).toString());
    }

    @Test
    public void aDragThatStartsOffTheHandleReordersNothing() throws Exception {
        EditMyTeamsActivity edit = openEdit();
        ListView list = edit.getListView();
        View name = list.getChildAt(0).findViewById(R.id.add_item_row_text);
        // Repeats the drag, starting on the name text instead of the handle. The first row must
        // stay in place, which shows that only the handle begins a drag.
        touch(list, MotionEvent.ACTION_DOWN, name.getLeft() + 5, list.getChildAt(0).getTop() + 10);
        touch(list, MotionEvent.ACTION_MOVE, name.getLeft() + 5, list.getChildAt(2).getTop() + 10);
        touch(list, MotionEvent.ACTION_UP, name.getLeft() + 5, list.getChildAt(2).getTop() + 10);
        settle(100);
        assertEquals("Central High Football", shownNames(list).get(0));
    }

    @Test
    public void removeThenConfirmUnfollowsAndAnEmptiedListCloses() throws Exception {
        EditMyTeamsActivity edit = openEdit();
        ListView list = edit.getListView();
        // Always removes the top row. After each confirm, the database holds one fewer followed
        // team, going 3, 2, 1, 0.
        for (int left = 3; left > 0; left--) {
            View row = list.getChildAt(0);
            assertFalse(row.findViewById(R.id.confirm_delete_button).isShown());
            row.findViewById(R.id.remove_row_image).performClick();
            settle(100);
            // The row is looked up again after the settle because showing the confirm button can
            // rebind the list's children. The move handle is hidden while confirm shows.
            View confirm = list.getChildAt(0).findViewById(R.id.confirm_delete_button);
            assertTrue(confirm.isShown());
            assertFalse(list.getChildAt(0).findViewById(R.id.move_handle_icon).isShown());
            confirm.performClick();
            settle(200);
            assertEquals(left - 1, Team.selectOrderedUserTeams(app().getWritableDatabase()).size());
        }
        // Removing the last team finishes the edit screen instead of leaving an empty list.
        assertTrue(edit.isFinishing());
    }
}
