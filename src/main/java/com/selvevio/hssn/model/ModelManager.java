/*
 * Holds the user's teams in a synchronized map keyed by team ID and relays team-change
 * notifications to registered TeamObserver instances through app-wide broadcasts. The constructor
 * registers two receivers on the application context; the notify methods send the matching
 * broadcasts, and the receivers pass them on to every observer. refreshModels loads sports, promo,
 * schools and the stored user teams on a background thread and, once done, refreshes push channels
 * from the map. Adding and removing a team update its stored user-team flag, while
 * silentlyProcessMyTeams mirrors a team's flag into the map and its push channel subscription.
 */
package com.selvevio.hssn.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.db.Promo;
import com.selvevio.hssn.db.Sport;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.db.TeamHelper;
import com.selvevio.hssn.db.TeamObserver;
import com.selvevio.hssn.notification.ParseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelManager {

	
	public static final String SPORTS_URL = "http://scores.example/mapp/sports/?aff=5";
	public static final String SCHOOLS_URL = "http://scores.example/mapp/allschools/?aff=5";
	public static final String PROMO_URL = "http://scores.example/mapp/promo/?aff=5";
	
	// "one year"
	private static final long LARGE_CACHE_AGE = 1000L * 60 * 60 * 24 * 365;
	
	public static final String ACTION_TEAM_UPDATE_NOTIFICATION = "com.selvevio.hssn.model.ModelManager.ACTION_TEAM_UPDATE";
	public static final String ACTION_KEY_TEAM_ID = "com.selvevio.hssn.model.ModelManager.ACTION_TEAM_ID";
	public static final String ACTION_MULTIPLE_TEAMS_UPDATE_NOTIFICATION = "com.selvevio.hssn.model.ModelManager.ACTION_MULTIPLE_TEAMS_UPDATE_NOTIFICATION";
	
	private static final String TAG = "ModelManager";
	
	private static final int LARGE_ORDER_VALUE = 65000;
	
	// the user's teams, keyed by team ID; refreshModels fills it on a background thread
	private Map<Long, Team> myTeams = Collections.synchronizedMap(new HashMap<Long, Team>());
	/**
	 * Plain list read by the broadcast receivers when they relay a notification.
	 */
	private List<TeamObserver> teamObservers = new ArrayList<TeamObserver>();
	
	public ModelManager() {
		Context context = HSSN.getInstance().getApplicationContext();
		BroadcastReceiver teamUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ACTION_TEAM_UPDATE_NOTIFICATION.equals(intent.getAction())) {
					// A broadcast without the ID extra yields -1, which is still passed to each
					// observer.
					Long teamId = intent.getLongExtra(ACTION_KEY_TEAM_ID, -1);
			    	for (TeamObserver observer : teamObservers) {
			    		observer.teamUpdated(teamId);
			    	}

				}
			}
		};

		// Registered without a handler, so onReceive runs on the main thread whatever thread sent
		// the broadcast.
		context.registerReceiver(teamUpdateReceiver, new IntentFilter(ACTION_TEAM_UPDATE_NOTIFICATION));
		
		BroadcastReceiver multipleTeamsUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ACTION_MULTIPLE_TEAMS_UPDATE_NOTIFICATION.equals(intent.getAction())) {
			    	for (TeamObserver observer : teamObservers) {
			    		observer.teamsUpdated();
			    	}
				}
			}
		};

		context.registerReceiver(multipleTeamsUpdateReceiver, new IntentFilter(ACTION_MULTIPLE_TEAMS_UPDATE_NOTIFICATION));		
	}
	
	
	public void refreshMyTeamsFromFeed(long maxCacheAge) {
		// Works on a snapshot of the team values rather than the live map, and does nothing when
		// there are no teams.
		if (myTeams != null && myTeams.size() > 0) {
			List<Team> allMyTeams = new ArrayList<Team>(myTeams.size());
			allMyTeams.addAll(myTeams.values());
			TeamHelper.refreshTeamsFromFeed(allMyTeams, maxCacheAge);
		}
	}
	
	public void refreshPromo(final long maxCacheAge, final Promo.PromoCallback callback) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Constructing the Promo starts its feed load; the object is discarded, so results
				// reach the caller only through the callback.
				new Promo(ModelManager.PROMO_URL, maxCacheAge, callback);
				
				return null;
			}
		};
		task.execute();
	}
	
	public void refreshModels() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// to ensure the sports are loaded
				Sport.updateSports();
				
				// make sure models are loaded on the background thread
				new Promo(ModelManager.PROMO_URL, DateUtils.MINUTE_IN_MILLIS, null);
				// These instances are built only for the feed request their constructors start,
				// with a one-minute max cache age, and are then discarded.
				new Schools(ModelManager.SCHOOLS_URL, DateUtils.MINUTE_IN_MILLIS);
				new Sports(ModelManager.SPORTS_URL, DateUtils.MINUTE_IN_MILLIS);
				
				// iterate through my teams and store them in the model
				try {
					SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
					Team queryTeam = new Team();
					queryTeam.setUserTeam(true);
					
					// The query team is set up with userTeam true, and userTeam is the column
					// passed for matching.
					List<Team> teams = queryTeam.selectAllOnColumns(db, "userTeam");
					for (Team team : teams) {
						team.refreshIfLazy(db);
						// Teams are only added here, never removed, and if a failure happens
						// partway the teams already put stay in the map.
						myTeams.put(team.getTeamId(), team);
					}
				} catch (Exception e) {
					Log.w(TAG, "A problem occurred fetching my teams.", e);
				}
				
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// onPostExecute runs on the main thread after the map has been filled, so channel
				// subscriptions follow the loaded teams.
				refreshParseChannels(); 
			}
			
		};
		
		task.execute();
		
	}
	
	public Schools getAllSchools() {
		// Passes the one-year max cache age, as the two sports getters also do.
		return new Schools(SCHOOLS_URL, LARGE_CACHE_AGE);
	}
	
	public Sports getAllSports() {
		return new Sports(SPORTS_URL, LARGE_CACHE_AGE);
	}
	
	public Sports getAllSportsWithSportNameBeforeGender() {
		return new Sports(SPORTS_URL, LARGE_CACHE_AGE, true);
	}
	
	public NameIdPairModel getSimpleModel(String url, final String nameIdPairArrayName, long maxCacheAge ) {
		// Anonymous subclass that differs only in reading the pair array from the JSON key the
		// caller gives, e.g. key teams reads root.teams.
		return new NameIdPairModel(url, maxCacheAge) {
			@Override
			protected JSONArray getNameIdPairArray(JSONObject root)
					throws JSONException {
				return root.getJSONArray(nameIdPairArrayName);
			}
		};

	}
	
	public boolean isMyTeam(Long teamId) {
		// Reflects only the in-memory map, which stays empty until refreshModels, an add or
		// silentlyProcessMyTeams fills it.
		return myTeams.containsKey(teamId);
	}
	
	/**
	 * Adds a team to the user's teams.  A schoolId or sportId of -1 leaves
	 * the stored value unchanged.
	 * @param teamId the team ID
	 * @param schoolId the school ID
	 * @param sportId the sport ID
	 */
	public void addTeamToMyTeams(Long teamId, Long schoolId, Long sportId) {

		// When no stored row matches, this new Team holding only the ID is the one saved.
		Team team = new Team();
		team.setTeamId(teamId);
		try {
			SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
			List<Team> matching = team.selectAllOnColumns(db, "teamId");
			if (matching.size() > 0) {
				team = matching.get(0);
				team.refreshIfLazy(db);
			}
			
			// use the new ids when given
			if (schoolId != -1) {
				team.setSchoolId(schoolId);
			}
			
			// Both ids are compared after unboxing, so a null id throws a NullPointerException,
			// which the DatabaseException handler does not catch.
			if (sportId != -1) {
				team.setSportId(sportId);
			}
			
			team.setUserTeam(true);
			
			// setting an arbitrary large value here, because we don't know the
			// correct order yet.
			team.setUserOrder(LARGE_ORDER_VALUE);
			
			// The map is updated only after the save succeeds; a DatabaseException skips both the
			// map update and the feed refresh.
			team.save(db);
			
			myTeams.put(teamId, team);
			
			// Refreshes the team's feed data with a one-minute max cache age.
			TeamHelper.refreshTeamFromFeed(team, DateUtils.MINUTE_IN_MILLIS);
			
			
		} catch (DatabaseException de) {
			Log.w(TAG, "A problem occurred trying to add a team to user teams", de);
		}
		
		
	}
	
	public void removeTeamFromTeams(Long teamId) {
		// Only teams already in the map are changed. The stored flag is cleared, but the map entry
		// stays until silentlyProcessMyTeams sees a team whose flag is false.
		Team team = myTeams.get(teamId);
		if (team != null) {
			try {
				SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
				team.setUserTeam(false);
				team.save(db);
			} catch (DatabaseException de) {
				Log.w(TAG, "A problem occurred trying to add a team to user teams", de);
			}
		}
	}
	
	public List<Team> getOrderedMyTeams() {
		List<Team> orderedTeams = new ArrayList<Team>();
		
		
		
		return orderedTeams;
	}
	
	// team observers
	public void addTeamObserver(TeamObserver observer) {
		teamObservers.add(observer);
	}
	
	public void removeTeamObserver(TeamObserver observer) {
		teamObservers.remove(observer);
	}
	
	public void notifyTeamObserversTeamUpdate(Team team) {
		// Updates the map and push subscription before broadcasting, so observers that read the
		// map see the new state.
		silentlyProcessMyTeams(team);
		notifyTeamObserversTeamUpdate(team.getTeamId());
	}
	
	/**
	 * Applies a team's user-team flag to the map and, when push is enabled, to its channel (team
	 * 42 maps to Team_42). No broadcast is sent.
	 */
	public void silentlyProcessMyTeams(Team team) {
		Long teamId = team.getTeamId();
		boolean isUserTeam = team.isUserTeam();
		
		// store this team in my teams, or remove it if it's no longer a user team
		if (!isUserTeam) {
			myTeams.remove(teamId);
		} else {
			myTeams.put(teamId, team);
		}
		
		if (ParseManager.isPushNotificationEnabled()) {
			String channel = "Team_" + teamId;
			if (!isUserTeam) {
				ParseManager.unsubscribeChannel(channel);
			} else {
				ParseManager.subscribeChannel(channel);
			}
		}		
	}
	
	public void notifyTeamObserversTeamUpdate(Long teamId) {
		Context context = HSSN.getInstance().getApplicationContext();
		
		Intent updateIntent = new Intent(ACTION_TEAM_UPDATE_NOTIFICATION);
		updateIntent.putExtra(ACTION_KEY_TEAM_ID, teamId);
		// Observers are reached only through the receiver registered in the constructor.
		context.sendBroadcast(updateIntent);
	}
	
	public void notifyTeamObserversMultipleTeamsUpdate() {
		Context context = HSSN.getInstance().getApplicationContext();
		
		Intent updateIntent = new Intent(ACTION_MULTIPLE_TEAMS_UPDATE_NOTIFICATION);
		context.sendBroadcast(updateIntent);
		
	}
	
	public void refreshParseChannels() {
		if (ParseManager.isPushNotificationEnabled()) {
			// A copy of the key set is passed, so a background change cannot break the iteration.
			Set<Long> teamIds = getMyTeamIds();
			ParseManager.refreshChannels(teamIds);
		}
	}
	
	/**
	 * A copy taken under the map's lock, so callers can iterate it while refreshModels changes the
	 * map.
	 */
	public Set<Long> getMyTeamIds() {
		synchronized (myTeams) {
			return new HashSet<Long>(myTeams.keySet());
		}
	}
	
}
