/*
 * Chooses and builds list-row views for games. getInstance asks the GamesAdapter for the row's
 * view type and returns a fresh concrete factory, whose getView then draws the row for the given
 * team. Subclasses share the month/day formatter, handleBanner to wrap a detail row in a banner,
 * and hideViews to collapse child views they do not use. A type outside the ten listed cases falls
 * to an inline factory that shows placeholder text.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevio.hssn.util.DateUtil;
import com.selvevio.hssn.widget.GameBanner;

import java.text.SimpleDateFormat;

public abstract class GameViewFactory {
	
	protected final SimpleDateFormat dateFormat = DateUtil.getSimpleDateFormat("MM/dd");
	
	/**
	 * Every case builds a new factory, so per-factory state such as dateFormat is not shared
	 * between rows.
	 */
	public static GameViewFactory getInstance(GamesAdapter parent, int index) {
		
		switch (parent.getItemViewType(index)) {
		
		// Both period home/away types share this factory, and all four multi-team score types
		// share EventMultiGameViewFactory.
		case GamesAdapter.VIEW_TYPE_PREVIOUS_PERIOD_HOME_AWAY: return new PeriodHomeAwayGameViewFactory();
		case GamesAdapter.VIEW_TYPE_PREVIOUS_PERIOD_MULTI: return new EventMultiGameViewFactory();
		case GamesAdapter.VIEW_TYPE_PREVIOUS_EVENT_HOME_AWAY: return new EventHomeAwayGameViewFactory();
		case GamesAdapter.VIEW_TYPE_PREVIOUS_EVENT_MULTI: return new EventMultiGameViewFactory();
		case GamesAdapter.VIEW_TYPE_PREVIOUS_PERIOD_HOME_AWAY_BOX: return new PeriodHomeAwayGameViewFactory();
		case GamesAdapter.VIEW_TYPE_PREVIOUS_PERIOD_MULTI_BOX: return new EventMultiGameViewFactory();
		case GamesAdapter.VIEW_TYPE_PREVIOUS_EVENT_HOME_AWAY_BOX: return new EventHomeAwayGameViewFactory();
		case GamesAdapter.VIEW_TYPE_PREVIOUS_EVENT_MULTI_BOX: return new EventMultiGameViewFactory();
		case GamesAdapter.VIEW_TYPE_HOME_AWAY_PREVIEW: return new PreviewHomeAwayGameViewFactory();
		case GamesAdapter.VIEW_TYPE_MULTI_PREVIEW: return new PreviewMultiGameViewFactory();
		
		default : return new GameViewFactory() {
			
			@Override
			public View getView(GamesAdapter parent, int position, View convertView, ViewGroup parentView, Team team) {
				TextView result = new TextView(parentView.getContext());
				result.setText("Game type not yet supported");
				return result;
			}
		};
		}
	}
	
	public abstract View getView(GamesAdapter parent, int position, View convertView, ViewGroup parentView, Team team);
	
	/**
	 * Inflates the banner without attaching it to parent, fills it from the game and count, and
	 * only then embeds the already built detail row; the banner's view is returned in place of
	 * embeddedRow.
	 */
	protected View handleBanner(int gameCount, ViewGroup parent, View embeddedRow, Team team, Game game, int resourceId, LayoutInflater inflater, SQLiteDatabase db) {
		GameBanner gameBanner = (GameBanner)inflater.inflate(resourceId, parent, false);
        gameBanner.initializeWithGame(db, team, game, gameCount);
        gameBanner.embedDetailRowView(embeddedRow);

        return gameBanner.asView();
	}

	/**
	 * Each id must exist under parent: findViewById returns null for a missing id, and
	 * setVisibility would then throw.
	 */
	protected void hideViews(View parent, int...viewIds) {
		
		for (int i : viewIds) {
			parent.findViewById(i).setVisibility(View.GONE);
		}
	}
}
