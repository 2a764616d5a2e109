/*
 * Builds a preview row for a home/away game; no scores or date are filled in, and only the first
 * row gets a banner.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevio.hssn.R;
import com.selvevio.hssn.widget.GameBanner;

public class PreviewHomeAwayGameViewFactory extends HomeAwayGameViewFactory  {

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
				// On a recycled first row the banner is looked up under game_result_box and
				// re-pointed at the current game and the adapter's game count.
				GameBanner banner = (GameBanner)v.findViewById(R.id.game_result_box);
				banner.initializeWithGame(db, myTeam, game, adapter.getCount());
			}
		} else {
			v = inflater.inflate(R.layout.preview_game_row, parent, false);
			if(position == 0) {
				ViewGroup headerBox = (ViewGroup)v.findViewById(R.id.score_box_parent);
				// A new first row gets its banner from handleBanner with the home/away preview
				// layout, and this method adds it into score_box_parent.
				View theScoreBox = handleBanner(adapter.getCount(), headerBox, null, myTeam, game, R.layout.home_away_preview_box, inflater, db);
				
				headerBox.addView(theScoreBox);
			}
		}
		
		return v;
	}


}
