package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.model.Sports;
import com.selvevio.hssn.util.DownloadResults;
import com.selvevio.hssn.util.FeedManager;
import com.selvevio.hssn.util.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility class with static helper methods for retrieving and updating 
 * team information.  
 *  
 *
 */
public final class TeamHelper {
	
	private static final String TAG = "TeamHelper";
	
	
	// url to get team data
	private static final String MY_TEAMS_URL = "http://sports-feed.example/mapp/myteams/?aff=5&teams=";
	
	public TeamHelper() {
		
	}
	

	
	/**
	 * Refreshes data for the given list of teams on a background thread and notifies
	 * observers of the change.  
	 * 
	 * @param teams list of teams to get latest data for
	 * @param maxAge maximum age of cached feed data
	 */
	public static void refreshTeamsFromFeed(List<Team> teams, long maxAge) {
		
		// craft parm list to fetch all the teams
		StringBuilder urlBuilder = new StringBuilder(MY_TEAMS_URL);
		for (Team t : teams) {
			
			// Each id is followed by a comma, so ids 7 and 9 give a URL ending in "teams=7,9,".
			urlBuilder.append(t.getTeamId()).append(",");
		}
		String url = urlBuilder.toString();
		
		
		refreshTeamsInBackground(url, maxAge);
		
	}
	
	public static void refreshTeamFromFeed(Team team) {
		
		// cached for thirty seconds
		refreshTeamsInBackground(MY_TEAMS_URL + team.getTeamId(), 30000L);
	}
	
	public static void refreshTeamFromFeed(Team team, long maxAge) {
		
		refreshTeamsInBackground(MY_TEAMS_URL + team.getTeamId(), maxAge);
	}
	
	private static void refreshTeamsInBackground(final String url, final long maxCacheAge) {
		
		// getFeed is started off the calling thread. Its 200 response then hands parsing to a
		// second AsyncTask in saveOrUpdateTeamsFromFeedData.
		AsyncTask<Object, Void, Object> backgroundTask = new AsyncTask<Object, Void, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
		
				TeamHelper.refreshTeams(url, maxCacheAge);
				return null;
			}
			
			
		};
		
		backgroundTask.execute(new Object[0]);		
		
	}

	
	private static void refreshTeams(String feedUrl, long maxAge) {
		
		FeedManager feedManager = HSSN.getInstance().getFeedManager();
		feedManager.getFeed(feedUrl, maxAge, new FeedManager.FeedRequestCallback() {
			
			@Override
			public void cachedResponse(String feedData) {
				
			}
			
			@Override
			public void feedResponse(DownloadResults<String> results) {
				super.feedResponse(results);
				// Only 200 is parsed. Any status of 400 or above is reported to HSSN, and other
				// statuses are dropped.
				if (results.getStatusCode() == 200) {
					
					saveOrUpdateTeamsFromFeedData(results.getData());	
				} else if (results.getStatusCode() == DownloadResults.NETWORK_FAILURE || results.getStatusCode() >= 400) {
					
					HSSN.getInstance().notifyTeapotFailure(results);
				}
			}
		});
		
		
	}
	
	public static void saveOrUpdateTeamsFromFeedData(final String feedData) {
		
		AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				
				HSSN.getInstance().notifyProgress();
				
				try {
				
					doSaveOrUpdateTeamsFromFeedData(feedData);
					
				} catch (Exception e) {
					
					Log.w(TAG, "Unexpected failure saving team data.", e);					
				} finally  {
					
					HSSN.getInstance().endProgress();
				}
				
				return null;
			}
			
		};
		
		task.execute(new Object[0]);		
		
		
	}
	
	/**
	 * Parses, saves, or updates team information into the database for any new team
	 * information found in the team JSON.
	 * 
	 * @param jsonData team data
	 */
	private static void doSaveOrUpdateTeamsFromFeedData(String jsonData) throws Exception {
		
		// via sports ref table, can lookup sport name
		Sports sports = HSSN.getInstance().getModelManager().getAllSports();

		// convert model json string into json tokener and then parse
		JSONTokener tokener = new JSONTokener(jsonData);

		JSONObject teamsModelTop = (JSONObject) tokener.nextValue();
		
		List<Long> teamIds = new ArrayList<Long>();
		
		if (teamsModelTop.has("teams")) {
			
			JSONArray teams = teamsModelTop.getJSONArray("teams");
			for (int i = 0; i < teams.length(); i++) {
				
				JSONObject teamJson = teams.getJSONObject(i);
				
				Long id = saveOrUpdateTeam(teamJson, sports);
				if (null != id) {
					teamIds.add(id);
				}				
				
			}
			
			
		}
		
		// inform model manager of update to notify team observers
		ModelManager mm = HSSN.getInstance().getModelManager();
		// A single id gets a per-team notification, several ids get one bulk notification, and an
		// empty feed notifies nobody. This comes after the per-team notifications already sent by
		// saveOrUpdateTeam.
		if (teamIds.size() == 1) {
			
			// special case for a single updated team
			mm.notifyTeamObserversTeamUpdate(teamIds.get(0));
		} else if (teamIds.size() > 1) {
			mm.notifyTeamObserversMultipleTeamsUpdate();
		}
	
	}



	/**
	 * Saves or updates team info with the provided data and other data made available
	 * in the sports object.
	 * 
	 * @param jsonData json fragment for single team record
	 * @param sports sports data to reference when looking up sport name
	 *  
	 * @return id of the team
	 * 
	 * @throws Exception
	 */
	private static long saveOrUpdateTeam(JSONObject jsonData, Sports sports) throws Exception {
		
		// assume we have a team id at minimum (barf if we don't)
		long teamId = jsonData.getLong("team_id");

		// A missing or non-numeric team_id throws before anything is written. This ends the whole
		// feed loop, and teams earlier in the feed stay saved.
		Team team = new Team();
		team.setTeamId(teamId);

	
		// has the team been seen before in the system?
		// we base truth on the team id
		SQLiteDatabase writableDb = HSSN.getInstance().getWritableDatabase();

		List<Team> teams = team.selectAllOnColumns(writableDb, "teamId");	
		if (teams.size() > 0) {

			team = teams.get(0);
			// The stored row is reloaded so that fields absent from the JSON keep their saved
			// values when it is written back.
			team.refresh(writableDb);
		}

		// NOTE: we assume here that we do not mutate the foreign key sport id.  Once set, it doesn't change.
		if (null == team.getSportId()) {
			
			
			if (jsonData.has("sport")) {

				String sportName = jsonData.getString("sport");

				// use sports ref table to get lookup for sport name
				long inferredSportId = sports.lookupSportIdByName(sportName);
				team.setSportId(inferredSportId);
			} 
		}

		if (jsonData.has("name")) {

			String teamName = jsonData.getString("name");
			team.setTeamName(teamName);
			
		}

		if (jsonData.has("logo")) {
			
			String logoUrl = jsonData.getString("logo");
			team.setLogoUrl(logoUrl);
		}
		
		if (jsonData.has("latest_game_id")) {
			
			String id = jsonData.getString("latest_game_id");
			team.setLatestGameId(id);
			
		}
		
		// Unlike the other fields, a missing is_live_reporting key clears the flag instead of
		// keeping the stored value.
		Boolean isLive = false;
		if (jsonData.has("is_live_reporting")) {
			
			isLive = jsonData.getBoolean("is_live_reporting");
			
		}

		team.setLiveReporting(isLive);

		
		if (jsonData.has("school_slug")) {
		
			String schoolSlug = jsonData.getString("school_slug");
			team.setSchoolSlug(schoolSlug);
		}
		
		if (jsonData.has("sport_slug")) {
			
			String sportSlug = jsonData.getString("sport_slug");
			team.setSportSlug(sportSlug);
		}

		processRecord(jsonData, team);

		// Saved without the notification in Team.save, so the explicit notify below sends exactly
		// one update for this team.
		team.saveSilently(writableDb);
		
		// tell teams being observed to refresh
		HSSN.getInstance().getModelManager().notifyTeamObserversTeamUpdate(team);
		
		return teamId;
	}


	/**
	 * Pulls record data out of json and saves it into team.
	 * 
	 * @param jsonData data for a single team
	 * @param team team to save data into
	 * 
	 * @throws JSONException
	 */
	public static void processRecord(JSONObject jsonData, Team team) throws JSONException {
		
		if (jsonData.has("record")) {

			JSONObject record = jsonData.getJSONObject("record");

			// Each count is replaced only when its key is present. A non-integer value throws
			// JSONException.
			if (record.has("wins")) {

				int wins = record.getInt("wins");
				team.setWins(wins);
			}

			if (record.has("losses")) {

				int losses = record.getInt("losses");
				team.setLosses(losses);
			}

			if (record.has("ties")) {

				int ties = record.getInt("ties");
				team.setTies(ties);
			}
		}
	}
	

	
	/**
	 * Shows the score in the text view for the home or away team, depending on
	 * which side the score belongs to.  
	 * 
	 * @param db database
	 * @param ts team score data
	 * @param homeScore text view for home team score
	 * @param awayScore text view for away team score
	 */
	public static void setScore(SQLiteDatabase db, TeamScore ts, TextView homeScore, TextView awayScore) throws DatabaseException {
		
		try {
			
			// A failed refresh is logged, and the score shown is whatever is already loaded,
			// possibly null.
			ts.refreshIfLazy(db);
		} catch (DatabaseException de) {
			
			Log.w(TAG, "A problem occurred refreshing score data", de);
		}
		
		String score = ts.getScore();
		// Only one of the two views is set and made visible; the other is not touched.
		if (ts.isHomeTeam()) {
			
			homeScore.setText(score);
			homeScore.setVisibility(View.VISIBLE);

		} else {
			
			awayScore.setVisibility(View.VISIBLE);
			awayScore.setText(score);
		}
		

	}

	/**
	 * Loads the team image data into the given image view using the HSSN image downloader.
	 * 
	 * @param team team object
	 * @param imageView image view to set logo in
	 */
	public static void setLogoForTeam(Team team, ImageView imageView) {
	 
		Sports allSports = HSSN.getInstance().getModelManager().getAllSports();
		
		int resId = allSports.getResourceForSportTypePreviewImage(team);
		setLogoForTeam(team, resId, imageView);
	}	
	
	public static void setLogoForTeam(Team team, int resId, ImageView imageView) {
	
		// -1 means no resource is mapped
		if (resId != -1) {
			
			imageView.setImageResource(resId);
		}
		
		
		// now attempt to download the logo from the server as an override step
		String url = team.getLogoUrl();
		
		if (null != url && url.length() > 0) {
			
			// replace removes every occurrence, so "a-stage/b-stage.png" becomes "a/b.png".
			if (url.contains("-stage")) {
				
				url = url.replace("-stage", "");
			}
			
			// The bundled image set above stays in place until this download, if it succeeds,
			// replaces it.
			ImageDownloader imageDownloader = HSSN.getInstance().getImageDownloader();
			imageDownloader.download(url, imageView);			
		}
		
	}



}
