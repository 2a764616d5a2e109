/*
 * Game banner that adds team names and logos to the base banner's sport, record and status fields,
 * over a shared home/away background image. Its doInitializeWithGame runs the base steps first and
 * then the team work, so subclasses that call super get all of it before adding scores.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Game;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.db.TeamHelper;
import com.selvevio.hssn.graphics.ScoresRowImageHelper;
import com.selvevio.hssn.model.Sports;

/**
 * This class views are added to a standard game row to potentially enhance with
 * some additional game-defining features such as home away, scores, etc.
 * 
 */
public class HomeAwayBanner extends BaseGameBanner implements GameBanner {

  private static final String TAG = "HomeAwayBanner";

  public HomeAwayBanner(Context context) {
    super(context);
  }

  public HomeAwayBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HomeAwayBanner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public View asView() {
    return this;
  }

  @Override
  protected void setBackgroundBitmap(Context context, Game game) {
    Bitmap bitmap = ScoresRowImageHelper.getHomeAwayBackgroundImage(context);
    ImageView banner = (ImageView) findViewById(R.id.banner);
    banner.setImageBitmap(bitmap);
  }

  @Override
  protected void doInitializeWithGame(SQLiteDatabase db, Team team, Game game, int gameCount) throws Exception {
    // Base labels are filled first; an exception there skips the team names and logos entirely.
    super.doInitializeWithGame(db, team, game, gameCount);

    Team firstListedTeam = game.getFirstListedTeam();
    TeamHelper.refreshTeamFromFeed(firstListedTeam);
    // The first listed team goes to the home label and the second to the away label.
    setTeamName(db, firstListedTeam, R.id.home_team_label);

    Team secondListedTeam = game.getSecondListedTeam();
    TeamHelper.refreshTeamFromFeed(secondListedTeam);
    setTeamName(db, secondListedTeam, R.id.away_team_label);

    Sports sports = HSSN.getInstance().getModelManager().getAllSports();

    // Logo lookup prefers the second listed team and falls back to the first when it returns -1.
    // The chosen id is used for both logos, and -1 is passed on if neither team yields one.
    int logoResourceId = sports.getResourceForSportTypePreviewImage(secondListedTeam);
    if (logoResourceId == -1) {
      logoResourceId = sports.getResourceForSportTypePreviewImage(firstListedTeam);
    }

    ImageView homeLogo = (ImageView) findViewById(R.id.home_logo);
    TeamHelper.setLogoForTeam(firstListedTeam, logoResourceId, homeLogo);

    ImageView awayLogo = (ImageView) findViewById(R.id.away_logo);
    TeamHelper.setLogoForTeam(secondListedTeam, logoResourceId, awayLogo);
  }

  /**
   * A null team or null name leaves the label untouched rather than hidden; refreshIfLazy errors
   * propagate and abort the rest of initialization.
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
}
