/*
 * Inflates preview rows and gives only the first row a banner built from the event result box
 * layout. Other rows are returned as inflated or recycled, with no game data filled in.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevio.hssn.R;
import com.selvevio.hssn.widget.GameBanner;

public class PreviewMultiGameViewFactory extends GameViewFactory {
	
	private static final String TAG = "PreviousMultiGameViewFactory";
	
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
				// On a recycled first row the banner found under game_result_box is re-pointed at
				// the current game and the adapter's game count.
				GameBanner banner = (GameBanner)v.findViewById(R.id.game_result_box);
				banner.initializeWithGame(db, myTeam, game, adapter.getCount());
			}
		} else {
			v = inflater.inflate(R.layout.preview_game_row, parent, false);
			if(position == 0) {
				ViewGroup headerBox = (ViewGroup)v.findViewById(R.id.score_box_parent);
				View theScoreBox = handleBanner(adapter.getCount(), headerBox, null, myTeam, game, R.layout.event_result_box, inflater, db);
				
				// The banner returned by handleBanner is attached to score_box_parent here, not
				// inside handleBanner's call.
				headerBox.addView(theScoreBox);
			}
		}
		return v;
	}

}
