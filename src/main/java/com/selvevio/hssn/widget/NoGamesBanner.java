/*
 * Fills a banner for a team that has not played a game yet this season. It sets a header bitmap,
 * the team's sport name and a bold win/loss/tie line. initializeWithTeam expects the inflated
 * layout to contain the banner image, sport title and record views, and it logs failures instead
 * of throwing.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.graphics.ScoresRowImageHelper;

public class NoGamesBanner extends RelativeLayout  {
	
	private static final String TAG = "NoGamesBanner";

	public NoGamesBanner(Context context) {
		super(context);
	}

	public NoGamesBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoGamesBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Initialize this banner with a team if no games have been played yet this season.
	 */
	public void initializeWithTeam(SQLiteDatabase db, Team team) {
		// Any exception from the steps below, including a missing view, is logged and leaves the
		// banner partly filled.
		try {
			// Set the background "scoreboard" image
			Context context = this.getContext();
			Bitmap bitmap = ScoresRowImageHelper.getNoGamesCellHeaderImage(context);
			ImageView banner = (ImageView) this.findViewById(R.id.banner);
			banner.setImageBitmap(bitmap);
			
			// The background image is set before the text, so it is already in place if a later
			// step fails.
			doInitializeWithGame(db, team);
		}
		catch (Exception e) {
			Log.w(TAG, "A problem occurred trying to initialize a game banner.", e);
		}
	}
	
	private void doInitializeWithGame(SQLiteDatabase db, Team team) throws Exception {
		this.setSportName(db, team);
		this.setRecord(team);
	}

	private void setSportName(SQLiteDatabase db, Team team) {
		TextView sportNameTextView = (TextView) this.findViewById(R.id.sport_title);
		String sportName = null;
		try {
			// A database failure is logged and counts as no sport name, which hides the title.
			sportName = team.getSportName(db);
		}
		catch (DatabaseException de) {
			Log.w(TAG, "Could not find the sport name for a team", de);
		}
		if (sportName != null) {
			sportNameTextView.setVisibility(VISIBLE);
			sportNameTextView.setText(sportName);
		}
		else {
			sportNameTextView.setVisibility(GONE);
		}
	}

	private void setRecord(Team team) {
		TextView recordTextView = (TextView) this.findViewById(R.id.record_summary);
		// Html.fromHtml renders each count in bold colour, separated by three non-breaking spaces;
		// for example, 5 wins, 2 losses and 0 ties reads "W5   L2   T0".
		String recordText = "W<b><font color='#293546'>" + team.getWins()
				+ "</font></b>&nbsp;&nbsp;&nbsp;L<b><font color='#293546'>" + team.getLosses()
				+ "</font></b>&nbsp;&nbsp;&nbsp;T<b><font color='#293546'>" + team.getTies() + "</font></b>";
		recordTextView.setText(Html.fromHtml(recordText));
	}

	
}
