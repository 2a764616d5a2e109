package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.OneToManyCursor;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.util.DownloadResults;
import com.selvevio.hssn.util.FeedManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers that fetch the previous-scores and game-detail feeds, parse them off the UI
 * thread and save the resulting games, box scores, periods and team scores.
 */
public final class ScoresHelper
{
	private static final String TAG = "ScoresHelper";
	
	private static final String PREVIOUS_SCORES_URL_TEMPLATE = "http://scores.example/mapp/schedule/?aff=5&team_id=%s&game_id=%s&page=%s&per_page=10";
	private static final String GAME_DETAIL_URL_TEMPLATE = "http://scores.example/mapp/gamedetail/?aff=5&team_id=%s&game_id=%s";

	public interface GamesCallback
	{
		void parsedGames(List<Game> games);
	}

	public interface FinishedPreviousGameCallback
	{
		void parsedPreviousGameComplete();
	}

	private ScoresHelper()
	{
		/* Prevent instantiation outside the class */
	}

	/**
	 * Loads page 1 of previous scores in the background and stores the parsed games as the team's
	 * latest games.
	 */
	public static void handlePreviousScoresListInBackground(
			final Long teamId,
			final String latestGameId,
			final long maxCacheAge,
			final FinishedPreviousGameCallback callback)
	{
		AsyncTask<Void,Void,Void> previousScoresTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... ignored)
			{
				// Passes false so that only downloaded data, never the cache, replaces the latest
				// games.
				ScoresHelper.handlePreviousScores(teamId, latestGameId, maxCacheAge, 1,
						new GamesCallback()
					{
						@Override
						public void parsedGames(List<Game> games)
						{
							SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
							try
							{
								Team team = Team.teamForId(teamId, db);
								// A team not stored yet has nothing to keep the games on.
								if(team != null)
								{
									team.setLatestGames(games);
									team.save(db);
								}
							}
							catch(DatabaseException de)
							{
								Log.w(TAG, "Failed to save the latest games.", de);
							}
							// Called even when saving failed, so the listener always hears that
							// parsing ended.
							callback.parsedPreviousGameComplete();
						}
					}, false);
				return null;
			}
		};
		previousScoresTask.execute();
	}
	
	/**
	 * Fetches one page of ten games and accepts cached data, handing the games to the callback
	 * without storing them on the team.
	 */
	public static void handleFetchPagedScoredListInBackground(
			final Long teamId,
			final String latestGameId,
			final long maxCacheAge,
			final int page,
			final GamesCallback callback)
	{
		AsyncTask<Void,Void,Void> previousScoresTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... ignored)
			{
				ScoresHelper.handlePreviousScores(teamId, latestGameId, maxCacheAge, page, callback, true);
				return null;
			}
		};
		previousScoresTask.execute();		
	}
	

	/**
	 * Insure that a game exists for the given id.  We use this e.g.,
	 * for handling the detail because it is entirely possible -- and
	 * expected -- that we are retrieving details on a game that hasn't
	 * yet been fully loaded into the DB.
	 *
	 * @param gameId
	 * 		The app game Id to check.
	 *
	 * @return
	 * 		The existing or created game if successful, else null.
	 */
	private static Game ensureGameExists(Long gameId)
	{
		Game game = null;
		try
		{
			game = new Game();
			game.setGameId(gameId);
			SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
			// Matches on the game id set above. The first match is returned and later duplicates
			// are ignored.
			List<Game> games = game.selectAll(db);
			if(games.size() == 0)
			{
				game.save(db);
			}
			else
			{
				/* There is an existing game -- build from that */
				game = games.get(0);
			}
		}
		catch(Exception e)
		{
			Log.w(TAG, "Failed to ensure a game exists.", e);
			game = null;
		}
		return(game);
	}

	/**
	 * Does nothing when latestGameId is null, in which case the callback is never called.
	 * Otherwise it also refreshes that game's detail with a full parse.
	 */
	public static void handlePreviousScores(
			final Long teamId,
			final String latestGameId,
			long maxCacheAge,
			final int page,
			final GamesCallback callback,
			boolean useCachedResults)
	{
		if(latestGameId != null)
		{
			// Throws NumberFormatException if the id is not numeric.
			Long latestGameLong = Long.parseLong(latestGameId);

			/* Re-fetch the detail of the previous game */
			ScoresHelper.handleGameDetails(teamId, latestGameLong, true, maxCacheAge);

			String pageStr = "" + page;
			String feedUrl = String.format(PREVIOUS_SCORES_URL_TEMPLATE, teamId.toString(), latestGameId, pageStr);
			FeedManager feedManager = HSSN.getInstance().getFeedManager();
			feedManager.getFeedIfNotQueuedAlready(feedUrl, maxCacheAge, new FeedManager.FeedRequestCallback()
			{
				@Override
				public void cachedResponse(String feedData)
				{
					// Cached feed data is parsed only when useCachedResults is set. Otherwise only
					// a fresh download reaches the callback.
					if(useCachedResults)
					{
						/* Process cached information */
						ScoresHelper.saveOrUpdateScoresFromFeedData(feedData, teamId, maxCacheAge, callback);
					}
				}

				@Override
				public void feedResponse(DownloadResults<String> results)
				{
					super.feedResponse(results);
					// Only status 200 is parsed. Other responses below 400 are dropped silently.
					if(results.getStatusCode() == 200)
					{
						/* Process the results */
						ScoresHelper.saveOrUpdateScoresFromFeedData(results.getData(), teamId, maxCacheAge, callback);
					}
                    else if((results.getStatusCode() == DownloadResults.NETWORK_FAILURE) || (results.getStatusCode() >= 400))
					{
						HSSN.getInstance().notifyTeapotFailure(results);
					}
				}
			});
		}
	}

	/**
	 * Detail responses come only from the network, because cached data is ignored below. With a
	 * null gameId nothing is requested.
	 */
	public static void handleGameDetails(final Long teamId, final Long gameId, final boolean fullParse, long maxCacheAge)
	{
		if(gameId != null)
		{
			String feedUrl = String.format(GAME_DETAIL_URL_TEMPLATE,
					teamId.toString(), gameId);
			FeedManager feedManager = HSSN.getInstance().getFeedManager();
			feedManager.getFeedIfNotQueuedAlready(feedUrl, maxCacheAge, new FeedManager.FeedRequestCallback()
			{
				@Override
				public void cachedResponse(String feedData)
				{
					/* No cache response for now */
				}

				@Override
				public void feedResponse(DownloadResults<String> results)
				{
					super.feedResponse(results);
					if(results.getStatusCode() == 200)
					{
						/* Process the results */
						ScoresHelper.saveOrUpdateGameDetailFromFeedData(results.getData(), teamId, gameId, fullParse);
					}
                    else if((results.getStatusCode() == DownloadResults.NETWORK_FAILURE) || (results.getStatusCode() >= 400))
					{
						HSSN.getInstance().notifyTeapotFailure(results);
					}
				}
			});
		}
	}

	public static void saveOrUpdateGameDetailFromFeedData(final String data, final Long teamId, final Long gameId,
			final boolean fullParse)
	{
		AsyncTask<Void,Void,Void> parseTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... ignored)
			{
				// Every exception is caught so that onPostExecute still runs and endProgress
				// balances notifyProgress.
				try
				{
					/* Automatically indicate that we are busy */
					HSSN.getInstance().notifyProgress();

					/* Do the actual update */
					ScoresHelper.doSaveOrUpdateGameDetailFromFeedData(data, gameId, teamId, fullParse);
				}
				catch(Exception e)
				{
					Log.w(TAG, "Unexpected failure saving team score data.", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// Runs on the UI thread after parsing, whether or not it succeeded.
				super.onPostExecute(result);

				/* Automatically indicate we are finished */
				HSSN.getInstance().endProgress();

				ModelManager modelManager = HSSN.getInstance().getModelManager();
				modelManager.notifyTeamObserversTeamUpdate(teamId);
			}
		};
		parseTask.execute();
	}

	public static void saveOrUpdateScoresFromFeedData(final String data, final Long teamId, final long maxCacheAge,
			final GamesCallback callback)
	{
		AsyncTask<Void,Void,Void> parseTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... ignored)
			{
				// Every exception is caught so endProgress in onPostExecute always follows
				// notifyProgress.
				try
				{
					/* Automatically indicate that we are busy */
					HSSN.getInstance().notifyProgress();

					/* Do the actual update */
					ScoresHelper.doSaveOrUpdateScoresFromFeedData(data, teamId, maxCacheAge, callback);
				}
				catch(Exception e)
				{
					Log.w(TAG, "Unexpected failure saving team score data.", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);

				/* Automatically indicate we are finished */
				HSSN.getInstance().endProgress();

				ModelManager modelManager = HSSN.getInstance().getModelManager();
				modelManager.notifyTeamObserversTeamUpdate(teamId);
			}
		};
		parseTask.execute();
		
	}

	/**
	 * Note the argument order, gameId before teamId, which differs from the public caller.
	 */
	private static void doSaveOrUpdateGameDetailFromFeedData(String data, Long gameId, Long teamId,
			boolean fullParse) throws Exception
	{
		SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
		JSONTokener tokener = new JSONTokener(data);
		JSONObject root = (JSONObject)tokener.nextValue();
		Game game = null;

		// Without fullParse only a bare game row is ensured, so the boxscore and record keys are
		// ignored.
		if(fullParse)
		{
			if(root.has("boxscore"))
			{
				JSONObject boxScoreObject = root.getJSONObject("boxscore");
				game = handleBoxScore(db, boxScoreObject);
			}
			if(root.has("record"))
			{
				/* Handle the record by setting it on my team */
				Team myTeam = Team.teamForId(teamId, db);
				if(myTeam != null)
				{
					myTeam.refreshIfLazy(db);
					TeamHelper.processRecord(root, myTeam);
				}
			}
		}
		else
		{
			/* If the current game is not loaded, load it with the id alone */
			game = ScoresHelper.ensureGameExists(gameId);
		}

		// With fullParse and no "boxscore" key, the game stays null and status and refresh rate
		// are not applied.
		if(game != null)
		{
			/* Reload, just in case we have a nested child that was replaced */
			game.refreshIfLazy(db);

			/* Push the game status and refresh time */
			if(root.has("game_status"))
			{
				String status = root.getString("game_status");
				GameStatus gameStatus = GameStatus.valueOfIgnoreCase(status);
				game.setGameStatus(gameStatus);
			}

			if(root.has("refresh_rate"))
			{
				String refreshRate = root.getString("refresh_rate");

				if(refreshRate != null)
				{
					try
					{
						// An empty refresh rate leaves the stored rate unchanged. A non-numeric
						// one is logged and skipped.
						if(refreshRate.length() > 0)
						{
							Integer refreshSeconds = Integer.parseInt(refreshRate);
							game.setRefreshRate(refreshSeconds);
						}
					}
					catch(NumberFormatException nfe)
					{
						Log.w(TAG, "Failed to parse the game refresh rate.", nfe);
					}
				}
			}

			/* Update the cascaded values */
			game.save(db);
		}
	}

	/**
	 * The callback runs on the AsyncTask worker thread, before onPostExecute notifies observers.
	 * It gets an empty list when "scores" is absent.
	 */
	private static void doSaveOrUpdateScoresFromFeedData(final String data, final Long teamId, final long maxCacheAge,
			final GamesCallback callback) throws Exception
	{
		SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
		JSONTokener tokener = new JSONTokener(data);
		JSONObject root = (JSONObject)tokener.nextValue();
		List<Game> games = new ArrayList<Game>();

		if(root.has("title"))
		{
			HSSN.setScoresAndScheduleTitle(root.getString("title"));
		}

		if(root.has("scores"))
		{
			JSONArray scoresArray = root.getJSONArray("scores");
			for(int arrayInd = 0; arrayInd < scoresArray.length(); arrayInd++)
			{
				JSONObject boxScoreObject = scoresArray.getJSONObject(arrayInd);
				Game game = handleBoxScore(db, boxScoreObject);
				if(game != null)
				{
					games.add(game);
				}
			}
		}

		if(callback != null)
		{
			callback.parsedGames(games);
		}
	}

	/**
	 * Returns null when "boxscore_type" is absent, and callers then skip the entry.
	 */
	private static Game handleBoxScore(SQLiteDatabase db, JSONObject boxScoreObject)
			throws Exception
	{
		Game game = null;

		if(boxScoreObject.has("boxscore_type"))
		{
			String type = boxScoreObject.getString("boxscore_type");
			// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
			// a ScoreType constant. The exception leaves this method.
			ScoreType scoreType = ScoreType.valueOf(type);
			switch(scoreType)
			{
				case pbs:
					game = ScoresHelper.doSaveOrUpdatePbsScores(boxScoreObject, db);
					break;

				case ebs:
					game = ScoresHelper.doSaveOrUpdateEbsScores(boxScoreObject, db);
					break;

				default:
					Log.w(TAG, "Score type not yet supported: " + scoreType);
					break;
			}
		}

		return(game);
	}

	private static Game doSaveOrUpdateEbsScores(JSONObject boxScoreObject, SQLiteDatabase db) throws Exception
	{
		// The box score is saved before the game so the game can reference its key.
		Game game = ScoresHelper.updateOrCreateGameFromBoxScore(boxScoreObject, db, ScoreType.ebs);
		// An entry without a game id gives no game, and the caller skips it.
		if(game == null)
		{
			return(game);
		}
		BoxScore boxScore = game.getBoxScore();

		if(boxScore == null)
		{
			boxScore = new BoxScore();
			boxScore.setGame(game);
			boxScore.setScoreType(ScoreType.ebs);
			boxScore.save(db);
			game.setBoxScore(boxScore);
		}
		else
		{
			boxScore.refreshIfLazy(db);
		}

		/* Save immediately, as dependent records need the reference key */
		game.save(db);

		/* Process the team scores */
		if(boxScoreObject.has("team_scores"))
		{
			JSONArray teamScoresArray = boxScoreObject.getJSONArray("team_scores");
			ScoresHelper.updateOrCreateEventTeamScores(teamScoresArray, game, db);
		}

		/* Save again, in case it needs to point to the event instead of head-to-head */
		game.save(db);

		return(game);
	}

	private static void updateOrCreateEventTeamScores(JSONArray teamScoresArray, Game game, SQLiteDatabase db)
			throws Exception
	{
		/* Flag the game as multi-team */
		game.setMultiTeam(teamScoresArray.length() > 2);

		/* Refresh the team scores */
		BoxScore boxScore = game.getBoxScore();
		// Each existing score is refreshed before reuse so its fields are loaded before they are
		// overwritten.
		OneToManyCursor<TeamScore> teamScoresCursor = boxScore.getTeamScores();
		List<TeamScore> teamsScores = new ArrayList<TeamScore>();

		/* Gather up the existing team scores */
		if(teamScoresCursor != null)
		{
			while(teamScoresCursor.moveToNext())
			{
				TeamScore teamScore = teamScoresCursor.getActiveRecord();
				teamScore.refreshIfLazy(db);
				teamsScores.add(teamScore);
			}
		}

		/* Remove or add the appropriate number of team scores */
		while(teamsScores.size() > teamScoresArray.length())
		{
			// Existing scores are matched to feed entries by position, so surplus ones are removed
			// from the end and deleted from the database.
			teamsScores.remove(teamsScores.size() - 1).delete(db);
		}

		while(teamsScores.size() < teamScoresArray.length())
		{
			TeamScore teamScore = new TeamScore();
			teamScore.setBoxScore(boxScore);
			teamsScores.add(teamScore);
		}

		/* Update each one */
		for(int i = 0; i < teamScoresArray.length(); i++)
		{
			// The feed order decides which stored team score gets which team.
			JSONObject teamScoreObject = teamScoresArray.getJSONObject(i);
			TeamScore teamScore = teamsScores.get(i);

			/* Set common values intelligently via a helper method */
			ScoresHelper.updateCommonTeamScoreValues(teamScore, teamScoreObject, 0, game, db);

            /* Save the team score */
            teamScore.save(db);
		}
	}

	private static Game doSaveOrUpdatePbsScores(JSONObject boxScoreObject, SQLiteDatabase db)
			throws Exception
	{
		/* Update the game, creating a new empty box score if necessary */
		Game game = ScoresHelper.updateOrCreateGameFromBoxScore(boxScoreObject, db, ScoreType.pbs);
		if(game == null)
		{
			return(game);
		}
		BoxScore boxScore = game.getBoxScore();

		if(boxScore == null)
		{
			boxScore = new BoxScore();
			boxScore.setGame(game);
			boxScore.setScoreType(ScoreType.pbs);
			boxScore.save(db);
			game.setBoxScore(boxScore);
		}
		else
		{
			boxScore.refreshIfLazy(db);
		}

		/* Save immediately, as dependent records need the reference key */
		game.save(db);

		/* Process the periods */
		if(boxScoreObject.has("periods"))
		{
			/* Create and/or update the periods */
			JSONArray periodsArray = boxScoreObject.getJSONArray("periods");

			// Never leaves a box score with zero periods. The single placeholder also gives team
			// scores an ordinal 0 to attach to.
			if(periodsArray.length() == 0)
			{
				/* An empty periods array still needs one period so that
				 * the UI has _something_ to display.
				 */
				periodsArray = new JSONArray("[\"Preview\"]");
			}

			List<Period> periods = ScoresHelper.updateOrSavePeriods(periodsArray, boxScore, db);

			/* Process the team scores */
			if(boxScoreObject.has("team_scores"))
			{
				JSONArray teamScoresArray = boxScoreObject.getJSONArray("team_scores");
				ScoresHelper.updateOrCreatePeriodTeamScores(teamScoresArray, periods, game, db);
			}
		}

		/* Save again, in case it needs to point to the event instead of head-to-head */
		game.save(db);

		return(game);
	}

	private static void updateOrCreatePeriodTeamScores(JSONArray teamScoresArray,
			List<Period> periods, Game game, SQLiteDatabase db) throws Exception
	{
		for(Period period : periods)
		{
			ScoresHelper.updateOrCreatePeriodTeamScore(teamScoresArray, period, game, db);
		}
	}

	/**
	 * Sets this period's team scores from the feed. The period's ordinal picks the entry in each
	 * team's "scores" array. For periods ["1","2","3"] and a team's scores ["7","3","10"], the
	 * period with ordinal 1 gets "3".
	 */
	private static void updateOrCreatePeriodTeamScore(JSONArray teamScoresArray, Period period,
			Game game, SQLiteDatabase db) throws Exception
	{
		/* Flag the game as is-multi-team */
		game.setMultiTeam(teamScoresArray.length() > 2);

		/* Flag the index of this period, which we will
         * use to extract the values from scores arrays
		 */
		int periodIndex = period.getOrdinal();

		/* Refresh the team scores in the current period */
		OneToManyCursor<TeamScore> teamScoresCursor = period.getTeamScore();
		List<TeamScore> teamsScores = new ArrayList<TeamScore>();

		/* Gather up the existing team scores */
		if(teamScoresCursor != null)
		{
			while(teamScoresCursor.moveToNext())
			{
				TeamScore teamScore = teamScoresCursor.getActiveRecord();
				teamScore.refreshIfLazy(db);
				teamsScores.add(teamScore);
			}
		}

		/* Remove or add the appropriate number of team scores */
		while(teamsScores.size() > teamScoresArray.length())
		{
			teamsScores.remove(teamsScores.size() - 1).delete(db);
		}

		while(teamsScores.size() < teamScoresArray.length())
		{
			TeamScore teamScore = new TeamScore();
			teamScore.setPeriod(period);
			teamsScores.add(teamScore);
		}

		/* Update each one */
		for(int i = 0; i < teamScoresArray.length(); i++)
		{
			JSONObject teamScoreObject = teamScoresArray.getJSONObject(i);
			TeamScore teamScore = teamsScores.get(i);

			/* Set common values intelligently via a helper method */
			ScoresHelper.updateCommonTeamScoreValues(teamScore, teamScoreObject, periodIndex, game, db);

			/* Save the team score */
			teamScore.save(db);
		}
	}

	/**
	 * Shared by both box score types. Event scores pass period 0, so they read scores[0] unless
	 * "score" overrides it. A missing "team_id" makes getLong throw a JSONException.
	 */
	private static void updateCommonTeamScoreValues(TeamScore teamScore, JSONObject teamScoreObject,
			int period, Game game, SQLiteDatabase db) throws Exception
	{
		/* Get or update the team */
		Long teamId = teamScoreObject.getLong("team_id");
		Team team = new Team();
		team.setTeamId(teamId);
		List<Team> teams = team.selectAll(db);
		// The team name is set only when the team is created here. An existing team keeps its
		// stored name.
		if(teams.size() == 0)
		{
			if(teamScoreObject.has("team"))
			{
				team.setTeamName(teamScoreObject.getString("team"));
			}
			team.save(db);
		}
		else
		{
			team = teams.get(0);
			team.refreshIfLazy(db);
		}

		/* Assign the team */
		teamScore.setTeam(team);

		/* Determine if this team is the winner */
		boolean winner = false;
		if(teamScoreObject.has("is_winner"))
		{
			winner = teamScoreObject.getBoolean("is_winner");
		}
		teamScore.setWinner(winner);

		if(teamScoreObject.has("ranking"))
		{
			int ranking = teamScoreObject.getInt("ranking");
			teamScore.setRanking(ranking);
		}

		/* Grab whether this the home team or not */
		boolean homeTeam = false;
		// "is_winner" and "home_team" default to false when absent, while a missing "ranking"
		// leaves the previous ranking unchanged.
		if(teamScoreObject.has("home_team"))
		{
			homeTeam = teamScoreObject.getBoolean("home_team");
		}
		teamScore.setHomeTeam(homeTeam);

		/* Update the team score text */
		if(teamScoreObject.has("scores"))
		{
			JSONArray scoresArray = teamScoreObject.getJSONArray("scores");
			// Entries past the end of the array are ignored, so a team listing fewer scores than
			// there are periods keeps its previous text for the later periods.
			if(scoresArray.length() > period)
			{
				String score = scoresArray.getString(period);
				teamScore.setScore(score);
			}
		}
		// A plain "score" is applied last and overrides the indexed one, so when it is present
		// every period of this team gets that same text.
		if(teamScoreObject.has("score"))
		{
			String score = teamScoreObject.getString("score");
			teamScore.setScore(score);
		}

		game.addTeam(db, team, homeTeam);
	}

	/**
	 * Returns the periods in ordinal order, each saved with its box score set.
	 */
	private static List<Period> updateOrSavePeriods(JSONArray periodsArray, BoxScore boxScore, SQLiteDatabase db)
			throws Exception
	{
		List<Period> periods = new ArrayList<Period>(periodsArray.length());

		/* Grab the current set of periods */
		OneToManyCursor<Period> periodsCursor = boxScore.getPeriods();
		if(periodsCursor != null)
		{
			while(periodsCursor.moveToNext())
			{
				Period period = periodsCursor.getActiveRecord();
				periods.add(period);
			}
		}

		/* Clip/extend the current list */
		while(periods.size() > periodsArray.length())
		{
			// Surplus periods are removed from the end and deleted from the database, so the kept
			// ones match the first feed entries by position.
			Period toRemove = periods.remove(periods.size() - 1);
			toRemove.delete(db);
		}

		/* Update or save each period */
		for(int i = 0; i < periodsArray.length(); i++)
		{
			Period period = null;

			if(i < periods.size())
			{
				period = periods.get(i);
			}

			if(period == null)
			{
				period = new Period();
				periods.add(period);
			}

			period.setBoxScore(boxScore);
			// Ordinals always run 0..n-1 in feed order, because the team score code uses them as
			// array indexes.
			period.setOrdinal(i);

			String name = periodsArray.getString(i);
			if(name.length() == 0)
			{
				// An empty period name becomes its position, so the third period shows "2".
				name = "" + i;
			}
			period.setPeriodName(name);

			period.save(db);
		}

		return(periods);
	}

	/**
	 * Returns null when "game_id" is absent. Otherwise it returns the stored game with that id, or
	 * a new unsaved one, with the fields present in the feed applied.
	 */
	private static Game updateOrCreateGameFromBoxScore(JSONObject boxScoreObject, SQLiteDatabase db, ScoreType scoreType)
			throws Exception
	{
		Game game = null;
		if(boxScoreObject.has("game_id"))
		{
			Long gameId = boxScoreObject.getLong("game_id");
			game = new Game();
			game.setGameId(gameId);
			List<Game> games = game.selectAll(db);
			// The first stored game with this id is reused and refreshed. Otherwise the new
			// instance is filled in and saved later by the caller.
			if(games.size() > 0)
			{
				game = games.get(0);
				game.refreshIfLazy(db);
			}

			/* Remember the type of score */
			game.setScoreType(scoreType);
			
			if(boxScoreObject.has("display_name"))
			{
				String displayName = boxScoreObject.getString("display_name");
				game.setDisplayName(displayName);
			}

			if(boxScoreObject.has("is_closed"))
			{
				boolean closed = boxScoreObject.getBoolean("is_closed");
				game.setClosed(closed);
			}

			/* Feed times are in seconds */
			if(boxScoreObject.has("scheduled_game_time"))
			{
				// The feed gives seconds and Date takes milliseconds, so 1500000000 becomes
				// 1500000000000.
				Long scheduledTime = boxScoreObject.getLong("scheduled_game_time") * 1000L;
				Date scheduledDate = new Date(scheduledTime);
				game.setScheduledGameTime(scheduledDate);
			}

			if(boxScoreObject.has("updated_at"))
			{
				Long updatedAt = boxScoreObject.getLong("updated_at") * 1000L;
				Date updatedDate = new Date(updatedAt);
				game.setUpdated(updatedDate);
			}

			if(boxScoreObject.has("is_live_reporting"))
			{
				game.setLiveReporting(boxScoreObject.getBoolean("is_live_reporting"));
			}
		}
		return(game);
	}
}
