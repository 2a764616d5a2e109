/*
 * Builds a list row for one two-team game in an event. The row shows only totals, with the four
 * period columns and the total title hidden, plus a date label and the two teams' names and
 * scores. Position 0 is built by handleBanner, or reused as a GameBanner through
 * initializeWithGame. Scores come from the game's BoxScore, and setTeamScores returns the winner's
 * team ID, which setTeamName receives for both names.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.OneToManyCursor;
import com.selvevio.hssn.R;
import com.selvevio.hssn.widget.GameBanner;

import java.util.Date;

public class EventHomeAwayGameViewFactory extends HomeAwayGameViewFactory 
{
	private final static String TAG = "EventHomeAwayGameViewFactory";
	protected LayoutInflater inflater;
	protected SQLiteDatabase db;

	public EventHomeAwayGameViewFactory()
	{
		
	}
	
	@Override
	public View getView(GamesAdapter adapter, int position, View previousGameView, ViewGroup parent, Team team) 
	{
		// The inflater and database are copied from the adapter on every call, because
		// setTeamScores reads db from the field.
		this.inflater = adapter.inflater;
		this.db = adapter.db;
		Game game = (Game) adapter.getItem(position);
		
		View result = null;
		if(previousGameView != null)
		{
			result = previousGameView;
			
			if (position == 0)
			{
				// A recycled view at position 0 is taken to be the banner built for that position,
				// so it is cast and reinitialised with this game and the adapter's count.
				GameBanner banner = (GameBanner) result;
				banner.initializeWithGame(db, team, game, adapter.getCount());
			}
		}
		else
		{
			result = inflater.inflate(R.layout.period_based_game_row, parent, false);
			hideViews(result, R.id.score_table_period_1_title, R.id.score_home_period_1, R.id.score_away_period_1);
			hideViews(result, R.id.score_table_period_2_title, R.id.score_home_period_2, R.id.score_away_period_2);
			hideViews(result, R.id.score_table_period_3_title, R.id.score_home_period_3, R.id.score_away_period_3);
			hideViews(result, R.id.score_table_period_4_title, R.id.score_home_period_4, R.id.score_away_period_4);
			hideViews(result, R.id.score_table_total_title);
			
			if (position == 0)
			{
				result = handleBanner(adapter.getCount(), parent, result, team, game, R.layout.home_away_result_box, inflater, db); 
			}
		}
		
		TextView dateLabel = (TextView) result.findViewById(R.id.score_table_date_label);
		
		Date gameDate = game.getScheduledGameTime();
		
		if(gameDate != null)
		{
			String dateString = dateFormat.format(gameDate);
			dateLabel.setText(dateString);
		}
		else
		{
			// A game with no scheduled time clears the label, so a recycled row does not keep
			// another game's date.
			dateLabel.setText("");
		}
		
		BoxScore boxScore = game.getBoxScore();
		
		try
		{
			boxScore.refreshIfLazy(db);
			
			Long winningTeamid = setTeamScores(boxScore, result, R.id.score_home_total, R.id.score_away_total);

			Team t1 = game.getFirstListedTeam();
			TextView teamTextView1 = (TextView) result.findViewById(R.id.home_team_name);
			setTeamName(db, t1, teamTextView1,  winningTeamid, game.getClosed());

			Team t2 = game.getSecondListedTeam();
			TextView teamTextView2 = (TextView) result.findViewById(R.id.away_team_name);
			setTeamName(db, t2, teamTextView2,  winningTeamid, game.getClosed());
		}
		catch (DatabaseException de)
		{
			// When the refresh fails, the scores and team names stay as they already were in the
			// view.
			Log.w(TAG, "Failed to refresh box score.", de);
		}
		
		return result;
	}

	private Long setTeamScores(BoxScore boxScore, View result, int teamId1, int teamId2) throws DatabaseException
	{
		Long winningTeamid = null;

		try
		{
			boxScore.refreshIfLazy(db);
		}
		catch (DatabaseException de)
		{
			Log.w(TAG, "A problem occurred refreshing box score data", de);
		}
		
		OneToManyCursor<TeamScore> teamScores = boxScore.getTeamScores();

		// Only the first two TeamScore rows are read. With a null cursor or no rows, the score
		// views are untouched and null is returned.
		if (teamScores != null && teamScores.moveToFirst())
		{
			TextView teamScoreText1 = (TextView) result.findViewById(teamId1);
			TextView teamScoreText2 = (TextView) result.findViewById(teamId2);
			TeamScore ts1 = teamScores.getActiveRecord();
			setScore(db, ts1, teamScoreText2, teamScoreText1);

			if(ts1.isWinner())
			{
				Team team = ts1.getTeam();
				team.refreshIfLazy(db);
				winningTeamid = team.getTeamId();
			}
			// If both scores are marked as the winner, the second one's team ID is the one
			// returned.
			if(teamScores.moveToNext())
			{
				TeamScore ts2 = teamScores.getActiveRecord();
				setScore(db, ts2, teamScoreText2, teamScoreText1);

				if(ts2.isWinner())
				{
					Team team = ts2.getTeam();
					team.refreshIfLazy(db);
					winningTeamid = team.getTeamId();
				}
			}
		}
		
		return winningTeamid;
	}
}
