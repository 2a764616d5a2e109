/*
 * Database record for a game: its schedule, status, score type, refresh settings, box score and
 * teams. A two-team game keeps its teams in homeTeam and awayTeam, while a multi-team game keeps
 * them as GameTeam rows reached through the gameTeams cursor. isMultiTeam decides which form
 * addTeam, getSportName and numberOfTeams use. getGames loads several games by ID in one query and
 * returns them in the requested order.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.selvevio.android.db.OneToManyCursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Game extends ActiveRecord
{
	private static final String TAG = "Game";

	/**
	 * Set through setMultiTeam, this marks a game as multi-team even before any GameTeam row
	 * exists.
	 */
	private boolean multiTeam = false;

	@DbColumn
	public Long gameId;

	@DbColumn
	public String displayName;

	@DbColumn
	public String gameStatus;

	@DbColumn
	public Date scheduledGameTime;

	@DbColumn
	public String scoreType;

	@DbColumn
	public Date updated;

	@DbColumn
	public Integer refreshRate;

	@DbColumn(cascadeDelete = true)
	public Team homeTeam;

	@DbColumn(cascadeDelete = true)
	public Team awayTeam;

	@DbColumn
	public BoxScore boxScore;

	public OneToManyCursor<GameTeam> gameTeams;

	@DbColumn
	public Boolean isClosed;

	@DbColumn
	public Boolean isLiveReporting;

	public Long getGameId()
	{
		return gameId;
	}

	public void setGameId(Long gameId)
	{
		this.gameId = gameId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public GameStatus getGameStatus()
	{
		GameStatus result = null;

		if (gameStatus != null)
		{
			// Unlike getScoreType, a missing status is returned as null instead of reaching
			// valueOf.
			result = GameStatus.valueOf(gameStatus);
		}

		return result;
	}

	public void setGameStatus(GameStatus gameStatus)
	{
		this.gameStatus = gameStatus.name();
	}

	public Boolean getClosed()
	{
		return isClosed;
	}

	public void setClosed(Boolean closed)
	{
		this.isClosed = closed;
	}

	public Date getScheduledGameTime()
	{
		return scheduledGameTime;
	}

	public void setScheduledGameTime(Date scheduledGameTime)
	{
		this.scheduledGameTime = scheduledGameTime;
	}

	public ScoreType getScoreType()
	{
		return ScoreType.valueOf(scoreType);
	}

	public void setScoreType(ScoreType scoreType)
	{
		this.scoreType = scoreType.name();
	}

	public Date getUpdated()
	{
		return updated;
	}

	public void setUpdated(Date updated)
	{
		this.updated = updated;
	}

	public Integer getRefreshRate()
	{
		return refreshRate;
	}

	public void setRefreshRate(Integer refreshRate)
	{
		this.refreshRate = refreshRate;
	}

	/**
	 * The first listed team is the away team, and the second listed is the home team.
	 */
	public Team getFirstListedTeam()
	{
		return awayTeam;
	}

	public void setHomeTeam(Team homeTeam)
	{
		this.homeTeam = homeTeam;
	}

	public Team getSecondListedTeam()
	{
		return homeTeam;
	}

	public void setAwayTeam(Team awayTeam)
	{
		this.awayTeam = awayTeam;
	}

	public BoxScore getBoxScore()
	{
		return boxScore;
	}

	public void setBoxScore(BoxScore boxScore)
	{
		this.boxScore = boxScore;
	}

	public OneToManyCursor<GameTeam> getGameTeams()
	{
		return gameTeams;
	}

	public Boolean isLiveReporting()
	{
		return isLiveReporting;
	}

	public void setLiveReporting(Boolean liveReporting)
	{
		this.isLiveReporting = liveReporting;
	}

	public void addTeam(SQLiteDatabase db, Team team, boolean homeTeam) throws DatabaseException
	{
		// The form is chosen at call time. Once a game is multi-team, teams go through
		// GameTeam.createIfDoesNotExist and the home flag is ignored.
		if (!isMultiTeam())
		{
			if (homeTeam)
			{
				this.setHomeTeam(team);
			}
			else
			{
				this.setAwayTeam(team);
			}
		}
		else
		{
			GameTeam.createIfDoesNotExist(db, this, team);
		}
	}

	public static List<Game> getGames(List<Long> gameIds, SQLiteDatabase db)
	{
		List<Game> result = null;
		StringBuilder whereClauseBuilder = new StringBuilder();

		// Builds one OR term per ID; for example, IDs 7 and 3 give "gameId = 7 OR gameId = 3".
		for (int i = 0; i < gameIds.size(); ++i)
		{
			if (i > 0)
			{
				whereClauseBuilder.append(" OR ");
			}

			whereClauseBuilder.append("gameId = ");
			whereClauseBuilder.append(gameIds.get(i));
		}

		// An empty ID list runs no query and returns null, and so does any exception during the
		// fetch.
		if(whereClauseBuilder.length() > 0)
		{
			try
			{
				Game dummy = new Game();
				List<Game> gameResults = dummy.selectWhere(db, whereClauseBuilder.toString());
				HashMap<Long, Game> gameResultsMap = new HashMap<Long, Game>();
				for(Game game : gameResults)
				{
					game.refreshIfLazy(db);
					gameResultsMap.put(game.getGameId(), game);
				}
				
				//Add them back to the result list in the same order as they were in the gameIds list.
				result = new ArrayList<Game>(gameResults.size());
				// Walks the requested IDs rather than the query results, so the order follows
				// gameIds: a query returning 3 then 7 for IDs [7, 3] still yields [7, 3]. IDs with
				// no stored game are skipped, and a repeated ID adds the same Game twice.
				for(Long id : gameIds)
				{
					Game value = gameResultsMap.get(id);
					if(value != null)
					{
						result.add(value);
					}
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "A problem occurred fetching games:", e);
			}
		}

		return result;
	}

	public boolean isMultiTeam() throws DatabaseException
	{
		// True if the flag was set or the game has at least one GameTeam row.
		return multiTeam || (gameTeams != null && gameTeams.getCount() > 0);
	}

	public void setMultiTeam(boolean multiTeam)
	{
		this.multiTeam = multiTeam;
	}

	/**
	 * Uses the home team, then the away team, but only when a home team exists. Otherwise it walks
	 * the GameTeam cursor from its start until a name is found. Returns null for a two-team game
	 * with no home team.
	 */
	public String getSportName(SQLiteDatabase db) throws DatabaseException
	{
		String result = null;
		
		refreshIfLazy(db);
		
		if(homeTeam != null)
		{
			result = homeTeam.getSportName(db);
			
			if(result == null && awayTeam != null)
			{
				result = awayTeam.getSportName(db);
			}
		}
		else if(isMultiTeam())
		{
			OneToManyCursor<GameTeam> teamsCursor = getGameTeams();
			// rewound, since an earlier call leaves the cursor where it stopped
			teamsCursor.moveToPosition(-1);
			while(result == null && teamsCursor.moveToNext())
			{
				GameTeam gameTeam = teamsCursor.getActiveRecord();
				gameTeam.refreshIfLazy(db);
				Team team = gameTeam.getTeam();
				result = team.getSportName(db);
			}
		}
		
		return result;
	}

	public int numberOfTeams(SQLiteDatabase db)
	{
		// The result stays -1 when isMultiTeam or the refresh throws, and callers treat that value
		// as unknown.
		int result = -1;
		
		try 
		{
			if(isMultiTeam())
			{
				refreshIfLazy(db);
				OneToManyCursor<GameTeam> teamsCursor = getGameTeams();
				result = teamsCursor.getCount();
			}
			else
			{
				// A game that is not multi-team is always counted as two teams, whether or not
				// both team fields are set.
				result = 2;
			}
		}
		catch (DatabaseException de)
		{
			Log.w(TAG, "Failed to figure out the number of teams in the game.", de);
		}
		
		return result;
	}


	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		super.onUpgrade(db, oldVersion, newVersion);
		
		// Only upgrades from versions 1 and 2 drop and recreate the table, which discards every
		// stored game; other upgrades do only what the superclass does.
		if(oldVersion == 1 || oldVersion == 2)
		{
			db.execSQL("DROP TABLE IF EXISTS " + getTableName());
			onCreate(db);
		}
	}
}
