package com.selvevio.hssn.widget;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.selvevio.hssn.db.Game;
import com.selvevio.hssn.db.Team;

/**
 * The base game banner is the basic interface for all the variations on views 
 * that show banner information for a game
 * 
 */
public interface GameBanner {
  View asView();
  void embedDetailRowView(View view);
  /**
   * gameCount of exactly 1 hides the previous games label in BaseGameBanner.
   */
  void initializeWithGame(SQLiteDatabase db, Team team, Game game, int gameCount);
}
