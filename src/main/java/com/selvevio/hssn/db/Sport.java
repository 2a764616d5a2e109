package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.util.DownloadResults;
import com.selvevio.hssn.util.FeedManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Model object for a sports.  This corresponds to a type of sport like "football".  
 * 
 *
 */
public class Sport extends ActiveRecord {
	
    @DbColumn
	public Long sportId;
    @DbColumn
	public String name;
	public String slug;
	
	public Sport() {
		super();
	}
	
	/**
	 * Returns life-long unique identifier for sport in the system. 
	 * @return sport id
	 */
	public Long getSportId() {
		return sportId;
	}

	public void setSportId(Long sportId) {
		this.sportId = sportId;
	}

	/**
	 * Returns human readable name for sport like "football".
	 * @return sport name
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}
	
	/**
	 * Synchronizes the list of available sports in the system by downloading them
	 * and updating the corresponding model objects.  
	 */
	public static void updateSports() {
		
		FeedManager.FeedRequestCallback sportsCallback = new FeedManager.FeedRequestCallback() {
			
			@Override
			public void cachedResponse(String feedData) {}
			
			@Override
			public void feedResponse(DownloadResults<String> results) {
				super.feedResponse(results);
				// Only a 200 response is parsed. Other statuses and cached data are dropped, so
				// the stored sports stay as they were.
				if (results.getStatusCode() == 200) {
					Sport.updateSports(results.getData());
				} 
			}
	
		};
	
		// cached for one hour
		HSSN.getInstance().getFeedManager().getFeed("http://sports-feed.example/mapp/sports/?aff=5", 
				3600000L, sportsCallback);	
		
	}


	
	
	/**
	 * Downloads the feed at the given url and updates sport information from the data in it.
	 * Note that this is a background operation and the method returns immediately.  
	 * 
	 * @param url feed url
	 */
	public static void updateSportFromSchoolSports(String url) {
		
		FeedManager.FeedRequestCallback schoolSportsCallback = new FeedManager.FeedRequestCallback() {
			
			@Override
			public void cachedResponse(String feedData) {}
			
			@Override
			public void feedResponse(DownloadResults<String> results) {
				super.feedResponse(results);
				if (results.getStatusCode() == 200) {
					Sport.updateSportsFromSchoolSports(results.getData());
				} 
			}
	
		};
	
		// cached for one hour
		HSSN.getInstance().getFeedManager().getFeed(url, 3600000L, schoolSportsCallback);
		
		
	}
	
	
	/**
	 * Updates the local data storage with sports information from the given string holding
	 * a JSON data representation of the information.  
	 * 
	 * @param sportsJson model data
	 */
	public static void updateSports(String sportsJson) {
		
		// Parsing and database writes run on the AsyncTask's background thread, and this method
		// returns at once.
		UpdateSportsAsyncTask task = new UpdateSportsAsyncTask();
		task.execute(sportsJson);
	}
	
	public static void updateSportsFromSchoolSports(String schoolSportsJson) {
		
		UpdateSportsFromSchoolSportsAsyncTask task = new UpdateSportsFromSchoolSportsAsyncTask();
		task.execute(schoolSportsJson);
	}
	
	public static class UpdateSportsFromSchoolSportsAsyncTask extends AsyncTask<String, Void, Void> {
		
		private static final String TAG = "UpdateSportsFromSchoolSportsAsyncTask"; 

		@Override
		protected Void doInBackground(String... params) {
			
			HSSN.getInstance().notifyProgress();

			try {

				String json = params[0];
				parseAndSaveData(json);

			} catch (Exception e) {

				Log.w(TAG, "A problem occurred updating the sports records.", e);

			} finally {
				
				// Runs even after a failure, so every notifyProgress is paired with an
				// endProgress.
				HSSN.getInstance().endProgress();
			}

			return null;
		}

		private void parseAndSaveData(String json) throws Exception {
			
			SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();

			// convert model json string into json tokener and then parse
			JSONTokener tokener = new JSONTokener(json);
			
			// A top-level JSON array or scalar fails this cast; the ClassCastException is caught
			// and logged in doInBackground like any other parse failure.
			JSONObject schoolSportsData = (JSONObject) tokener.nextValue();
			if (schoolSportsData.has("teams")) {
				
				JSONArray sportsData = schoolSportsData.getJSONArray("teams");
				for (int i = 0; i < sportsData.length(); i++) {
					
					// Each entry is an array of [name, teamId, sportId]. A short or non-numeric
					// entry throws and ends the loop, and entries already processed stay saved.
					JSONArray sportData = sportsData.getJSONArray(i);
					String name = sportData.getString(0);
					Long teamId = sportData.getLong(1);
					Long sportId = sportData.getLong(2);
					
					// save team
					Team team = Team.teamForId(teamId, db);
					// An existing team is left as it is, so its stored sportId is never changed
					// here.
					if (null == team) {
						team = new Team();
						team.setTeamId(teamId);
						team.setSportId(sportId);
						team.save(db);
					}
					
					
					// save sport if needed to store name
					Sport sport = new Sport();
					sport.setName(name);
					sport.setSportId(sportId);
					// Matched on sportId alone, so an existing sport keeps its stored name. A name
					// from this feed is written only for a sport not yet stored.
					List<Sport> sports = sport.selectAllOnColumns(db, "sportId");
					if (sports.size() == 0) {
					
						sport.save(db);
					}
					
					
				}
				
			}

			
		}
		
	}
	
	public static class UpdateSportsAsyncTask extends AsyncTask<String, Void, Void> {
		
		private static final String TAG = "UpdateSportsAsyncTask"; 

		@Override
		protected Void doInBackground(String... params) {
			
			HSSN.getInstance().notifyProgress();

			try {

				String json = params[0];
				parseAndSaveData(json);

			} catch (Exception e) {

				Log.w(TAG, "A problem occurred updating the sports records.", e);

			} finally {
				
				HSSN.getInstance().endProgress();
			}

			return null;
		}

		private void parseAndSaveData(String json) throws Exception {
			
			SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();

			// convert model json string into json tokener and then parse
			JSONTokener tokener = new JSONTokener(json);

			JSONObject sportsModelData = (JSONObject) tokener.nextValue();
			if (sportsModelData.has("sports")) {
				
				JSONArray sportsData = sportsModelData.getJSONArray("sports");
				for (int i = 0; i < sportsData.length(); i++) {
					
					// Each entry is [name, sportId]. Unlike the school sports task, the name is
					// overwritten on every run, and an unknown id adds a new row.
					JSONArray sportData = sportsData.getJSONArray(i);
					String name = sportData.getString(0);
					Long sportId = sportData.getLong(1);
					
					
					// see if we already have the sport by looking it up on its sport id
					Sport sport = new Sport();
					sport.setSportId(sportId);
					
					List<Sport> sports = sport.selectAll(db);
					if (sports.size() > 0) {
						
						// we found the sport
						sport = sports.get(0);
					} 
					
					
					// refresh name info
					sport.setName(name);
					sport.save(db);
					
					
				}
				
			}

		}
		
	}



	
}
