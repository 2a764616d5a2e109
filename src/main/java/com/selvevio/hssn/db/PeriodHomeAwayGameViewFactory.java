/*
 * Builds a list row for a period-scored game, filling in the scheduled date, a score table and
 * both team names. getView copies the adapter's inflater and database into fields, and
 * setPeriodScores then reads the db field, so getView must run first. The period cursor is read
 * from its last row backward: that last row is taken as the total, and up to four earlier rows
 * fill the period slots. For a closed game, the winner's team id is taken from the total row and
 * passed to setTeamName.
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

public class PeriodHomeAwayGameViewFactory extends HomeAwayGameViewFactory {
	
	private static final String TAG = "PeriodHomeAwayGameViewFactory";
	
	protected LayoutInflater inflater;
	protected SQLiteDatabase db;
	
	@Override
	public View getView(GamesAdapter adapter, int position, View convertView,
			ViewGroup parent, Team myTeam) {
		inflater = adapter.inflater;
		db = adapter.db;
		
		View v;
		Game game = (Game)adapter.getItem(position);
		if(convertView != null) {
			v = convertView;
			
			//Check to see if this is the first row.
			if(position == 0) {			
				// On a recycled first row the whole row view is treated as the banner and
				// re-pointed at the current game and the adapter's game count.
				GameBanner banner = (GameBanner)v;
				banner.initializeWithGame(db, myTeam, game, adapter.getCount());
			}
		} else {
			
			View row = inflater.inflate(R.layout.period_based_game_row, parent, false);
			if(position == 0) {
				// A newly inflated first row is handed to handleBanner, and whatever it returns
				// becomes the row view in place of the plain row.
				v = handleBanner(adapter.getCount(), parent, row, myTeam, game, R.layout.home_away_result_box, inflater, db);
			} else {
				v = row;
			}
		}
		
		Long winningTeamId = null;
		
		//Set table date label
		TextView scoreTableDateLabel = (TextView)v.findViewById(R.id.score_table_date_label);
		Date date = game.getScheduledGameTime();
		if(date != null) {
			String dateToDisplay = dateFormat.format(date);
			scoreTableDateLabel.setText(dateToDisplay);
		} else {
			// Clearing the label keeps a recycled row from showing the date of the game it held
			// before.
			scoreTableDateLabel.setText("");
		}
		
		BoxScore boxScore = game.getBoxScore();
		try {
			boxScore.refreshIfLazy(db);
			OneToManyCursor<Period> periods = boxScore.getPeriods();
			if(periods != null && periods.getCount() > 0) {
				
				periods.moveToLast();
				Period totalPeriod = periods.getActiveRecord();
				
				// The total score cells are hidden before setPeriodScores runs, because that
				// method only touches them when the total period has team scores.
				hideViews(v, R.id.score_home_total, R.id.score_away_total);
				setPeriodScores(totalPeriod,  v, R.id.score_table_total_title, R.id.score_home_total, R.id.score_away_total);
				
				if(game.getClosed()) {
					//Find our winner for play indicators.
					OneToManyCursor<TeamScore> teamScores = totalPeriod.getTeamScore();
					if(teamScores != null) {

						// Resetting to before the first row lets moveToNext start at the first
						// team score. The loop stops once a winner is found, and winningTeamId
						// stays null if no score is marked as the winner.
						teamScores.moveToPosition(-1);
						while(teamScores.moveToNext() && winningTeamId == null) {
							TeamScore teamScore = teamScores.getActiveRecord();
							teamScore.refreshIfLazy(db);
							if(teamScore.isWinner()) {
								Team team = teamScore.getTeam();
								team.refreshIfLazy(db);
								winningTeamId = team.getTeamId();
							}
						}
					}
				}
				// Slots fill from 4 downward. With three rows (two periods plus the total), period
				// 2 lands in slot 4, period 1 in slot 3, and slots 2 and 1 are hidden. Only the
				// four rows before the total are ever shown.
				if(periods.moveToPrevious()) {
					Period period = periods.getActiveRecord();
					setPeriodScores(period,  v, R.id.score_table_period_4_title, R.id.score_home_period_4, R.id.score_away_period_4);
				} else {
					hideViews(v, R.id.score_table_period_4_title, R.id.score_home_period_4, R.id.score_away_period_4);
				}
				
				if(periods.moveToPrevious()) {
					Period period = periods.getActiveRecord();
					setPeriodScores(period,  v, R.id.score_table_period_3_title, R.id.score_home_period_3, R.id.score_away_period_3);
				} else {
					hideViews(v, R.id.score_table_period_3_title, R.id.score_home_period_3, R.id.score_away_period_3);
				}
				
				if(periods.moveToPrevious()) {
					Period period = periods.getActiveRecord();
					setPeriodScores(period,  v, R.id.score_table_period_2_title, R.id.score_home_period_2, R.id.score_away_period_2);
				} else {
					hideViews(v, R.id.score_table_period_2_title, R.id.score_home_period_2, R.id.score_away_period_2);
				}
				
				if(periods.moveToPrevious()) {
					Period period = periods.getActiveRecord();
					setPeriodScores(period,  v, R.id.score_table_period_1_title, R.id.score_home_period_1, R.id.score_away_period_1);
				} else {
					hideViews(v, R.id.score_table_period_1_title, R.id.score_home_period_1, R.id.score_away_period_1);
				}

			} else {
				// No periods: a recycled row must not keep the table of the game it showed before.
				hideViews(v, R.id.score_table_total_title, R.id.score_home_total, R.id.score_away_total,
						R.id.score_table_period_4_title, R.id.score_home_period_4, R.id.score_away_period_4,
						R.id.score_table_period_3_title, R.id.score_home_period_3, R.id.score_away_period_3,
						R.id.score_table_period_2_title, R.id.score_home_period_2, R.id.score_away_period_2,
						R.id.score_table_period_1_title, R.id.score_home_period_1, R.id.score_away_period_1);
			}
			
			Team team1 = game.getFirstListedTeam();
			TextView teamName = (TextView)v.findViewById(R.id.home_team_name);
			setTeamName(db, team1, teamName, winningTeamId, game.getClosed());
			
			Team team2 = game.getSecondListedTeam();
			teamName = (TextView)v.findViewById(R.id.away_team_name);
			setTeamName(db, team2,  teamName, winningTeamId, game.getClosed());
			
		} catch(DatabaseException de) {
			// A refresh failure is only logged, and the row is still returned with any cells not
			// yet reached left as they were.
			Log.w(TAG, "Failed to refresh box score.", de);
		}
		
		return v;
	}
	
	private void setPeriodScores(Period period, View v, int titleViewId, int firstListedTeamViewId, int secondListedTeamViewId) throws DatabaseException {
		try {
			// A failed refresh is logged, and the period is shown with whatever data it already
			// holds.
			period.refreshIfLazy(db);
		} catch(DatabaseException de) {
			Log.w(TAG, "A problem occurred refreshing period data", de);
		}
		TextView totalPeriodLabelTextView = (TextView)v.findViewById(titleViewId);
		String title = period.getPeriodName();
		// A null name leaves the title's text and visibility unchanged.
		if(title != null) {
			totalPeriodLabelTextView.setText(title);
			totalPeriodLabelTextView.setVisibility(View.VISIBLE);
		}
		
		OneToManyCursor<TeamScore> teamScores = period.getTeamScore();
		if(teamScores != null && teamScores.moveToFirst()) {
			TextView home = (TextView)v.findViewById(firstListedTeamViewId);
			TextView away = (TextView)v.findViewById(secondListedTeamViewId);
			
			TeamScore teamTotalScore = teamScores.getActiveRecord();
			// Only the first two team scores are read, and setScore receives the same pair of
			// views for each of them.
			setScore(db, teamTotalScore, away, home);
			
			if(teamScores.moveToNext()) {
				teamTotalScore = teamScores.getActiveRecord();
				setScore(db, teamTotalScore, away, home);
			}
		}
	}
	

}
