/*
 * Home/away banner that also fills the two score labels after the team names and logos. The box
 * score is refreshed, then read either from its period named "final" or from its team score rows.
 * Both routes pass TeamHelper.setScore the away label first and the home label second. A game
 * without a final period keeps its score labels as laid out.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.OneToManyCursor;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.BoxScore;
import com.selvevio.hssn.db.Game;
import com.selvevio.hssn.db.Period;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.db.TeamHelper;
import com.selvevio.hssn.db.TeamScore;

public class HomeAwayGameBanner extends HomeAwayBanner {

  private static final String TAG = "HomeAwayGameBanner";

  public HomeAwayGameBanner(Context context) {
    super(context);
  }

  public HomeAwayGameBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HomeAwayGameBanner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void doInitializeWithGame(SQLiteDatabase db, Team team, Game game, int gameCount) throws Exception {
    super.doInitializeWithGame(db, team, game, gameCount);
    BoxScore boxScore = game.getBoxScore();
    boxScore.refreshIfLazy(db);

    if (boxScore.isPeriodBased()) {
      setScoresFromFinalPeriod(db, boxScore);
    } else {
      setScoresFromBoxScore(db, boxScore);
    }
  }

  private void setScoresFromBoxScore(SQLiteDatabase db, BoxScore boxScore) throws Exception {
    boxScore.refreshIfLazy(db);
    // Names are crossed: awayView holds home_score_label and homeView holds away_score_label, so
    // setScore receives away_score_label then home_score_label.
    TextView awayView = (TextView) findViewById(R.id.home_score_label);
    TextView homeView = (TextView) findViewById(R.id.away_score_label);

    OneToManyCursor<TeamScore> teamScoresCursor = boxScore.getTeamScores();
    while (teamScoresCursor.moveToNext()) {
      TeamScore teamScore = teamScoresCursor.getActiveRecord();
      TeamHelper.setScore(db, teamScore, homeView, awayView);
    }
  }

  private void setScoresFromFinalPeriod(SQLiteDatabase db, BoxScore boxScore) throws Exception {
    OneToManyCursor<Period> periodsCursor = boxScore.getPeriods();
    Period finalPeriod = null;
    if (periodsCursor != null) {
      // moveToNext is evaluated before the null check, so the loop ends one step after a match.
      // Each visited period is refreshed before its name is read, and a refresh error here
      // propagates. For example, periods 1st, 2nd, Final picks the third, and FINAL matches too
      // because the comparison ignores case.
      while (periodsCursor.moveToNext() && finalPeriod == null) {
        Period period = periodsCursor.getActiveRecord();
        period.refreshIfLazy(db);
        if ("final".equalsIgnoreCase(period.getPeriodName())) {
          finalPeriod = period;
        }
      }

      // Games still in progress have no final period yet
      if (finalPeriod != null) {
        setPeriodScores(db, finalPeriod, R.id.home_score_label, R.id.away_score_label);
      }
    }
  }

  private void setPeriodScores(SQLiteDatabase db, Period period, int firstListedTeamViewId,
      int secondListedTeamViewId) throws DatabaseException {
    try {
      // Refreshes again; a failure here is only logged, and the period's current data is used.
      period.refreshIfLazy(db);
    } catch (DatabaseException de) {
      Log.w(TAG, "A problem occurred refreshing period data", de);
    }

    OneToManyCursor<TeamScore> teamsCursor = period.getTeamScore();
    if (teamsCursor == null || !teamsCursor.moveToFirst()) {
      // We have no team score details for this period so don't bother trying to put this on the UI
    } else {
      TextView firstListedView = (TextView) findViewById(firstListedTeamViewId);
      TextView secondListedView = (TextView) findViewById(secondListedTeamViewId);
      TeamScore teamScore = teamsCursor.getActiveRecord();
      // The second listed view goes first: with the ids from setScoresFromFinalPeriod this is
      // away_score_label then home_score_label. Only the first two team score rows are used.
      TeamHelper.setScore(db, teamScore, secondListedView, firstListedView);
      if (teamsCursor.moveToNext()) {
        TeamScore teamScore2 = teamsCursor.getActiveRecord();
        TeamHelper.setScore(db, teamScore2, secondListedView, firstListedView);
      }
    }
  }
}
