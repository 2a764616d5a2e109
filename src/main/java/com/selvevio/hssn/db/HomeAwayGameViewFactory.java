/*
 * Base for two-team row factories, adding score and team-name helpers; scores are delegated to
 * TeamHelper.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;

public abstract class HomeAwayGameViewFactory extends GameViewFactory {
	
	private static final String TAG = "HomeAwayGameViewFactory";
	
	protected void setScore(SQLiteDatabase db, TeamScore teamScore, TextView homeScore, TextView awayScore) throws DatabaseException {
        TeamHelper.setScore(db, teamScore, homeScore, awayScore);
    }
	
	/**
	 * A null textView does nothing, and a null team blanks it. A failed refresh is logged and the
	 * name is still read. The suffix appears only for a closed game with a known winner: with
	 * winningTeamId 12, team 12 shows " (W)" and any other team " (L)".
	 */
	protected void setTeamName(SQLiteDatabase db, Team team, TextView textView, Long winningTeamId, boolean gameIsClosed) {
		if (textView != null) {
			if (team==null) {
			    textView.setText("");
	        }
			else {
				try {
					team.refreshIfLazy(db);
				} catch(DatabaseException de) {
					Log.w(TAG, "A problem occurred refreshing team data", de);
				}
	            String teamName = team.getTeamName();
	            if (gameIsClosed && winningTeamId != null) {
	                if (winningTeamId.equals(team.getTeamId())) {
	                    teamName += " (W)";
	                } else {
	                    teamName += " (L)";
	                }
	            }
			    textView.setText(teamName);
			}
		}
	}
}
