/*
 * Builds a list row for one multi-team game in an event. Position 0 is either a banner made by
 * handleBanner or a recycled GameBanner reinitialised with the game. Every other row shows the
 * scheduled date, the game's display name and a team count.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevio.hssn.R;
import com.selvevio.hssn.widget.GameBanner;

import java.util.Date;

public class EventMultiGameViewFactory extends GameViewFactory 
{
	private final static String TAG = "PreviousMultiGameViewFactory";
	protected LayoutInflater inflater;
	protected SQLiteDatabase db;

	public EventMultiGameViewFactory()
	{
	}
	
	@Override
	public View getView(GamesAdapter adapter, int position, View previousGameView, ViewGroup parent, Team favoriteTeam) 
	{
		this.inflater = adapter.inflater;
		this.db = adapter.db;
		TextView dateLabel;
		Game game = (Game) adapter.getItem(position);
		
		View result = null;
		if(previousGameView != null)
		{
			result = previousGameView;
			
			if (position == 0)
			{
				GameBanner banner = (GameBanner) result;
				banner.initializeWithGame(db, favoriteTeam, game, adapter.getCount());
			}
		}
		else
		{
			if (position == 0)
			{
				result = handleBanner(adapter.getCount(), parent, result, favoriteTeam, game, R.layout.event_result_box, inflater, db); 
			}
			else
			{

				result = inflater.inflate(R.layout.previous_game_row_multi_team, parent, false);
			}
		}
		
		// The banner row at position 0 gets none of the fields set below.
		if(position != 0)
		{
			dateLabel = (TextView) result.findViewById(R.id.score_table_date_label);
			
			Date gameDate = game.getScheduledGameTime();
			
			if(gameDate != null)
			{
				String dateString = dateFormat.format(gameDate);
				dateLabel.setText(dateString);
			}
			else
			{
				// The label is cleared rather than left alone, so a recycled row does not show
				// another game's date.
				dateLabel.setText("");
			}
			
			String titleString = game.getDisplayName();
			TextView gameNameTextView = (TextView) result.findViewById(R.id.game_name);
			gameNameTextView.setText(titleString);
			TextView gameSummaryTextView = (TextView) result.findViewById(R.id.game_summary);
			int numTeams = game.numberOfTeams(db);
			// numberOfTeams returns -1 when the count could not be read, which shows as an empty
			// summary. Otherwise five game teams display as "5 Teams", and a two-team game as "2
			// Teams".
			if (numTeams != -1)
			{
				String gameSummary = "" + numTeams + " Teams";
				gameSummaryTextView.setText(gameSummary);
			}
			else
			{
				gameSummaryTextView.setText("");
			}
		}
		
		return result;
	}
}
