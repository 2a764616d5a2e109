/*
 * Database record for a game's box score, linked to its Game with cascade delete and exposing its
 * team scores and periods as cursors.
 */
package com.selvevio.hssn.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.selvevio.android.db.OneToManyCursor;

public class BoxScore extends ActiveRecord 
{
	@DbColumn(cascadeDelete=true)
	public Game game;
	
	@DbColumn
	public String scoreType;
	
	public OneToManyCursor<TeamScore> teamScores;
	
	public OneToManyCursor<Period> periods;

	public Game getGame() 
	{
		return game;
	}

	public void setGame(Game game) {
		this.game = game;
	}

	public ScoreType getScoreType() 
	{
		// The score type is stored as the enum constant's name; valueOf throws if the stored text
		// is null or not a ScoreType name.
		return ScoreType.valueOf(scoreType);
	}

	public void setScoreType(ScoreType scoreType) 
	{
		this.scoreType = scoreType.name();
	}

	public OneToManyCursor<Period> getPeriods() {
		return periods;
	}
	
	public boolean isPeriodBased() throws DatabaseException
	{
		return periods != null && periods.getCount() > 0;
	}

	public OneToManyCursor<TeamScore> getTeamScores() {
		return teamScores;
	}

	
}
