/*
 * Abstract banner layout that fills game details into views it finds by id inside itself. The
 * final initializeWithGame runs a fixed sequence: first the overridable doInitializeWithGame,
 * which here sets the sport name, team record, status label and previous-games label and which
 * subclasses extend after calling super. Then it calls the subclass's setBackgroundBitmap, and
 * last it sets the live-reporting button's visibility. Any exception thrown along the way is
 * logged and swallowed, so a failure in an early step leaves every later step undone and the
 * banner only partly filled.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Game;
import com.selvevio.hssn.db.GameStatus;
import com.selvevio.hssn.db.Team;

/**
 * This is the base class for most the connected game banner views. It handles
 * all the view data binding efforts
 * 
 */
public abstract class BaseGameBanner extends RelativeLayout
    implements GameBanner {

  private static final String TAG = "BaseGameBanner";

  public BaseGameBanner(Context context) {
    super(context);
  }

  public BaseGameBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BaseGameBanner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public View asView() {
    return this;
  }

  /**
   * Final so every subclass keeps this order; subclasses change behaviour through
   * doInitializeWithGame and setBackgroundBitmap instead.
   */
  @Override
  public final void initializeWithGame(SQLiteDatabase db, Team team, Game game, int gameCount) {
    try {
      // First let the subclass do its magic
      doInitializeWithGame(db, team, game, gameCount);

      // Second, let give the subclass an opportunity to do any post processing of that work they shouldn't obscure
      Context context = getContext();
      setBackgroundBitmap(context, game);

      // Lastly see if we need to show the live reporting button
      Button eventButton = (Button) findViewById(R.id.live_reporting);
      // A layout without the live_reporting button makes findViewById return null, and the
      // resulting exception is caught below.
      if (game.isLiveReporting()) {
        eventButton.setVisibility(View.VISIBLE);
      } else {
        eventButton.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      Log.w(TAG, "A problem occurred trying to initialize a game banner.", e);
    }
  }

  /**
   * Steps run in order, and any exception escaping one of them skips the rest and surfaces in
   * initializeWithGame; only setSportName handles its own DatabaseException.
   */
  protected void doInitializeWithGame(SQLiteDatabase db, Team team, Game game, int gameCount) throws Exception {
    setSportName(db, game);
    setRecord(team);
    setStatusLabel(db, game);

    TextView previousGamesView = (TextView) findViewById(R.id.previous_games_label);
    if (previousGamesView != null) {
      // A non-null title from the feed replaces the label text from the layout; null keeps the
      // layout's text.
      String titleFromFeed = HSSN.getScoresAndScheduleTitle(); 
      if (titleFromFeed != null) {
        previousGamesView.setText(titleFromFeed);
      }
      
      // A single game hides the label; any other count, including 0, shows it.
      if (gameCount == 1) {
        previousGamesView.setVisibility(View.GONE);
      } else {
        previousGamesView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void embedDetailRowView(View view) {
    // A null view, or a layout without the embedded_detail container, is ignored silently.
    if (view == null) {
      return;
    }

    ViewGroup parent = (ViewGroup) asView().findViewById(R.id.embedded_detail);
    if (parent != null) {
      parent.addView(view);
    }
  }

  /**
   * A DatabaseException is logged and treated like a missing name, so the title is hidden rather
   * than left stale.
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

  private void setRecord(Team team) {
    TextView recordTextView = (TextView) findViewById(R.id.record_summary);
    // For example, 5 wins, 2 losses and 0 ties renders as "W5   L2   T0" with the numbers bold and
    // coloured. The &nbsp; entities keep the three spaces, which HTML would otherwise collapse.
    String recordText = "W<b><font color='#293546'>" + team.getWins() + "</font></b>&nbsp;&nbsp;&nbsp;L<b><font color='#293546'>" +
        team.getLosses() + "</font></b>&nbsp;&nbsp;&nbsp;T<b><font color='#293546'>" + team.getTies() + "</font></b>";

    // Html.fromHtml turns the markup into styled text, so the bold and colour tags render instead
    // of appearing literally.
    recordTextView.setText(Html.fromHtml(recordText));
  }

  protected void setStatusLabel(SQLiteDatabase db, Game game) {
    TextView statusTextView = (TextView) findViewById(R.id.game_status_label);
    String statusLabel = null;
    Resources resources = getResources();
    GameStatus status = game.getGameStatus();
    // A null status, or any status not listed below, leaves statusLabel null and hides the view.
    if (status != null) {
      switch (status) {
        case FINAL:
          statusLabel = resources.getString(R.string.status_final_score);
          break;

        case INPROGRESS:
          statusLabel = resources.getString(R.string.status_in_progress);
          break;

        case POSTPONED:
          statusLabel = resources.getString(R.string.status_postponed);
          break;

        case RECAP:
          statusLabel = resources.getString(R.string.status_recap);
          break;

        case PREVIEW:
          statusLabel = resources.getString(R.string.status_preview);
          break;

        default:
          // Do nothing
      }
    }

    if (statusLabel != null) {
      statusTextView.setVisibility(View.VISIBLE);
      statusTextView.setText(statusLabel);
    } else {
      statusTextView.setVisibility(View.GONE);
    }
  }

  /**
   * Called after doInitializeWithGame; exceptions thrown here are caught by initializeWithGame.
   */
  protected abstract void setBackgroundBitmap(Context context, Game game);
}
