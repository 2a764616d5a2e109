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
	 * Chooses the factory from the adapter's view type, so these cases must stay in step with the
	 * VIEW_TYPE constants in GamesAdapter. Any other type gets a plain placeholder TextView.
	 */
	public static GameViewFactory getInstance(GamesAdapter parent, int index) {
		
		switch (parent.getItemViewType(index)) {
		
		// Types 0 and 4 share this factory, and the odd types 1, 3, 5 and 7 all share
		// EventMultiGameViewFactory.
		case 0: return new PeriodHomeAwayGameViewFactory();
		case 1: return new EventMultiGameViewFactory();
		case 2: return new EventHomeAwayGameViewFactory();
		case 3: return new EventMultiGameViewFactory();
		case 4: return new PeriodHomeAwayGameViewFactory();
		case 5: return new EventMultiGameViewFactory();
		case 6: return new EventHomeAwayGameViewFactory();
		case 7: return new EventMultiGameViewFactory();
		case 8: return new PreviewHomeAwayGameViewFactory();
		case 9: return new PreviewMultiGameViewFactory();
		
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
	 * Inflates the banner without attaching it to parent, because the list attaches the returned
	 * view itself. The detail row is embedded after the banner is initialised with the game.
	 */
	protected View handleBanner(int position, ViewGroup parent, View embeddedRow, Team team, Game game, int resourceId, LayoutInflater inflater, SQLiteDatabase db) {
		GameBanner gameBanner = (GameBanner)inflater.inflate(resourceId, parent, false);
        gameBanner.initializeWithGame(db, team, game, position);
        gameBanner.embedDetailRowView(embeddedRow);

        return gameBanner.asView();
	}

	/**
	 * Every id must exist under parent. Otherwise findViewById returns null and this throws.
	 */
	protected void hideViews(View parent, int...viewIds) {
		
		for (int i : viewIds) {
			parent.findViewById(i).setVisibility(View.GONE);
		}
	}
}
