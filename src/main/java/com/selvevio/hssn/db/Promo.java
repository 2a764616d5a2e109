/*
 * Stores a promo (headline, content, url) as a database record and refreshes it from a feed. The
 * three-argument constructor requests the feed through FeedManager. A cached response or an HTTP
 * 200 response goes to a background task, which deletes every stored promo, parses the JSON and
 * saves one record when has_promo is true. The task then reports to the callback with newPromo or
 * noMorePromos. getAllEvent reads the stored rows back.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.util.DownloadResults;
import com.selvevio.hssn.util.FeedManager;

import java.util.List;

import org.json.JSONObject;

public class Promo extends ActiveRecord {

	@DbColumn
	public String headline;
	@DbColumn
	public String content;
	@DbColumn
	public String url;
	
	/**
	 * This is set only by the three-argument constructor; when it is null, the task's result is
	 * not reported.
	 */
	private PromoCallback callback;
	
	public Promo(){}
	
	public Promo(String endpoint, long deliveryCacheInterval, PromoCallback callBack) {
		this.callback = callBack;
		initialize(endpoint, deliveryCacheInterval);
	}
	
	public void initialize(String endpoint, long deliveryCacheInterval) {
		
		FeedManager.FeedRequestCallback promoCallback = new FeedManager.FeedRequestCallback() {
			@Override
			public void cachedResponse(String result) {
				updateFeaturedEventData(result);
			}
			
			@Override
			public void feedResponse(DownloadResults<String> results) {
				super.feedResponse(results);
				
				// Only a 200 response is stored. Network failures and codes of 400 or more are
				// reported to the app instance, and other statuses are ignored.
				if (results.getStatusCode() == 200) {
					updateFeaturedEventData( results.getData() );
				} else if (results.getStatusCode() == DownloadResults.NETWORK_FAILURE || results.getStatusCode() >= 400) {
					HSSN.getInstance().notifyTeapotFailure(results);
				}
			}
		};
		
		FeedManager fm = HSSN.getInstance().getFeedManager();
		fm.getFeed( endpoint, deliveryCacheInterval, promoCallback );
		
	}
	
	public void updateFeaturedEventData(String data ) {
		UpdatePromoAsyncTask updatePromoAsyncTask = new UpdatePromoAsyncTask();
		updatePromoAsyncTask.execute( data );
	}
	
	public class UpdatePromoAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean success = false;
			
			try {
				// Rows are deleted before parsing, so a parse error or a has_promo of false leaves
				// the table empty. Any exception makes the task return false.
				deleteCurrentRecords();
				success = parseAndSaveData(params[0]);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return success;
		}
		
		@Override 
		protected void onPostExecute(Boolean hasPromo) {
			super.onPostExecute(hasPromo);
			if(callback != null) {
				// doInBackground starts from false and never returns null, so this value is never
				// null.
				if(hasPromo) {
					callback.newPromo(Promo.this);
				} else {
					callback.noMorePromos();
				}				
			}
		}
		
	}

	private void deleteCurrentRecords() throws Exception {
		SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
		db.execSQL("DELETE FROM " + getTableName());
	}
	
	private boolean parseAndSaveData( String jsonDataString ) throws Exception {
		SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
		
		boolean hasPromo = false;
		
		// Null data, a missing has_promo key or a has_promo of false all return false and save
		// nothing. Absent headline, content or url keys leave those fields as they were.
		if ( jsonDataString != null ) {
			JSONObject jObject = new JSONObject(jsonDataString);
		
			if( jObject.has("has_promo") ) {
				hasPromo = jObject.getBoolean("has_promo");
				
				if( hasPromo ) {
					if( jObject.has("headline") ) {
						setHeadline( jObject.getString("headline") );
					}
					if( jObject.has("content") ) {
						setContent( jObject.getString("content") );
					}
					if( jObject.has("url") ) {
						setUrl( jObject.getString("url") );
					}
					
					// save it
					save(db);
				}
			}
		}
		
		return hasPromo;
	}
	
	public static Promo getAllEvent() {
		SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
		Promo example = new Promo();
		
		Promo retVal = null;
		try {
			List<Promo> events = example.selectAll(db);
			if(events.size() > 0) {
				// Returns the last element of the list that selectAll gives, or null when the
				// table is empty or the query fails.
				retVal = events.get(events.size() - 1);
			}
		} catch(DatabaseException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public String getHeadline() {
		return headline;
	}
	public void setHeadline(String headline) {
		this.headline = headline;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	// callback
	public interface PromoCallback {
		public void newPromo( Promo promo );
		public void noMorePromos();
	}
	
}
