/*
 * Stand-alone banner for one game; it is not a GameBanner and has no team record, status or
 * live-reporting parts. initializeWithGame sets the home/away background, the sport title, both
 * team names and logos, then the score labels. It logs and swallows any exception, so a failure
 * stops the later steps. Scores come from the last period row when the box score is period based,
 * otherwise from the box score's team score rows. Both routes hand TeamHelper.setScore the away
 * label first and the home label second.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.OneToManyCursor;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.BoxScore;
import com.selvevio.hssn.db.Game;
import com.selvevio.hssn.db.Period;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.db.TeamHelper;
import com.selvevio.hssn.db.TeamScore;
import com.selvevio.hssn.graphics.ScoresRowImageHelper;
import com.selvevio.hssn.model.Sports;

public class EventBanner extends RelativeLayout {

  private static final String TAG = "EventBanner";

  public EventBanner(Context context) {
    super(context);
  }

  public EventBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventBanner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void initializeWithGame(SQLiteDatabase db, Game game) {
    try {
      doInitializeWithGame(db, game);
    } catch (Exception e) {
      Log.w(TAG, "A problem occurred trying to initialize a game banner.", e);
    }
  }

  private void doInitializeWithGame(SQLiteDatabase db, Game game) throws Exception {
    Context context = getContext();
    Bitmap bitmap = ScoresRowImageHelper.getHomeAwayBackgroundImage(context);
    ImageView banner = (ImageView) findViewById(R.id.banner);
    banner.setImageBitmap(bitmap);

    setSportName(db, game);

    Team firstListedTeam = game.getFirstListedTeam();
    TeamHelper.refreshTeamFromFeed(firstListedTeam);
    // The first listed team is written to the home label and the second to the away label.
    setTeamName(db, firstListedTeam, R.id.home_team_label);

    Team secondListedTeam = game.getSecondListedTeam();
    TeamHelper.refreshTeamFromFeed(secondListedTeam);
    setTeamName(db, secondListedTeam, R.id.away_team_label);

    Sports sports = HSSN.getInstance().getModelManager().getAllSports();

    // The logo resource comes from the first listed team, and -1 means none, which falls back to
    // the second team. The one id chosen is passed for both logos: if the first gives -1 and the
    // second a valid id, both logos get the second team's id.
    int logoResourceId = sports.getResourceForSportTypePreviewImage(firstListedTeam);
    if (logoResourceId == -1) {
      logoResourceId = sports.getResourceForSportTypePreviewImage(secondListedTeam);
    }

    ImageView homeLogo = (ImageView) findViewById(R.id.home_logo);
    TeamHelper.setLogoForTeam(firstListedTeam, logoResourceId, homeLogo);

    ImageView awayLogo = (ImageView) findViewById(R.id.away_logo);
    TeamHelper.setLogoForTeam(secondListedTeam, logoResourceId, awayLogo);

    BoxScore boxScore = game.getBoxScore();
    // isPeriodBased is read before any refresh of the box score; only the team-score route calls
    // refreshIfLazy.
    if (boxScore.isPeriodBased()) {
      setScoresFromFinalPeriod(db, boxScore);
    } else {
      setScoresFromBoxScore(db, boxScore);
    }
  }

  /**
   * Every team score row is passed to TeamHelper.setScore with the same two labels; a null cursor
   * throws, and initializeWithGame catches the exception.
   */
  private void setScoresFromBoxScore(SQLiteDatabase db, BoxScore boxScore) throws Exception {
    boxScore.refreshIfLazy(db);
    TextView firstListedTeamView = (TextView) findViewById(R.id.away_score_label);
    TextView secondListedTeamView = (TextView) findViewById(R.id.home_score_label);

    OneToManyCursor<TeamScore> teamScoresCursor = boxScore.getTeamScores();
    while (teamScoresCursor.moveToNext()) {
      TeamScore teamScore = teamScoresCursor.getActiveRecord();
      TeamHelper.setScore(db, teamScore, firstListedTeamView, secondListedTeamView);
    }
  }

  /**
   * The last period row is taken as the total. A null or empty cursor leaves the score labels
   * untouched.
   */
  private void setScoresFromFinalPeriod(SQLiteDatabase db, BoxScore boxScore) throws Exception {
    OneToManyCursor<Period> periodsCursor = boxScore.getPeriods();
    if (periodsCursor != null && periodsCursor.moveToLast()) {
      Period totalPeriod = periodsCursor.getActiveRecord();
      setPeriodScores(db, totalPeriod, R.id.home_score_label, R.id.away_score_label);
    }
  }

  private void setPeriodScores(SQLiteDatabase db, Period period, int firstListedTeamViewId,
      int secondListedTeamViewId) throws DatabaseException {
    try {
      // A refresh failure is only logged, so the scores shown come from whatever the period
      // already holds.
      period.refreshIfLazy(db);
    } catch (DatabaseException de) {
      Log.w(TAG, "A problem occurred refreshing period data", de);
    }

    OneToManyCursor<TeamScore> teamsCursor = period.getTeamScore();
    if (teamsCursor == null || !teamsCursor.moveToFirst()) {
      // We have no team score details for this period so don't bother trying to put this on the UI
    } else {
      // The view for secondListedTeamViewId becomes setScore's first view. With the ids passed
      // from setScoresFromFinalPeriod that gives away_score_label then home_score_label, matching
      // setScoresFromBoxScore.
      TextView homeTeamView = (TextView) findViewById(secondListedTeamViewId);
      TextView awayTeamView = (TextView) findViewById(firstListedTeamViewId);
      TeamScore teamScore = teamsCursor.getActiveRecord();
      TeamHelper.setScore(db, teamScore, homeTeamView, awayTeamView);
      // At most two team score rows are used; any further rows are ignored.
      if (teamsCursor.moveToNext()) {
        TeamScore teamScore2 = teamsCursor.getActiveRecord();
        TeamHelper.setScore(db, teamScore2, homeTeamView, awayTeamView);
      }
    }
  }

  /**
   * Unlike setSportName, a null team or name leaves the view as the layout defined it instead of
   * hiding it; errors from refreshIfLazy propagate to the caller.
   */
  private void setTeamName(SQLiteDatabase db, Team team, int textViewId) throws Exception {
    TextView view = (TextView) findViewById(textViewId);
    String label = null;
    if (team != null) {
      team.refreshIfLazy(db);
      label = team.getTeamName();
    }

    if (label != null) {
      view.setVisibility(View.VISIBLE);
      view.setText(label);
    }
  }

  /**
   * Same logic as BaseGameBanner.setSportName: a DatabaseException or a null name hides the title.
   */
  private void setSportName(SQLiteDatabase db, Game game) {
    TextView sportNameTextView = (TextView) findViewById(R.id.sport_title);
    String sportName = null;
    try {
      sportName = game.getSportName(db);
    } catch (DatabaseException de) {
      Log.w(TAG, "Could not find the sport name for a game", de);
    }

    if (sportName != null) {
      sportNameTextView.setVisibility(View.VISIBLE);
      sportNameTextView.setText(sportName);
    } else {
      sportNameTextView.setVisibility(View.GONE);
    }
  }
}
