/*
 * Acts as the process-wide Application object: the framework creates it once, and a static
 * reference lets other code reach it through getInstance. Shared helpers (database, file cache,
 * image downloader, model, feed and advertising managers) are each built on the first call to
 * their getter and then reused. Background work reports errors and progress as broadcast intents,
 * which a receiver built per activity turns into toasts and indicator changes. A synchronized
 * reference count keeps one ongoing sync notification visible while any network request is active.
 */
package com.selvevio.hssn;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.comscore.analytics.Census;
import com.selvevio.hssn.activities.HSSNActivity;
import com.selvevio.hssn.db.HSSNDatabaseHelper;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.util.AdvertisingManager;
import com.selvevio.hssn.util.DownloadResults;
import com.selvevio.hssn.util.FeedManager;
import com.selvevio.hssn.util.FileCacheManager;
import com.selvevio.hssn.util.ImageDownloader;
import com.selvevio.hssn.util.RealMediaAdvertisingManager;
import com.parse.Parse;

public class HSSN extends Application {

	/**
	 * A unique identifier so that the HSSN code can identify its notifications
	 */
	public static final int NETWORK_ACTIVITY_ID = 862072;

	public static final String ACTION_TEAPOT_ERROR = "com.selvevio.hssn.HSSN.ACTION_TEAPOT_ERROR";

	public static final String EXTRA_KEY_TEAPOT_ERROR_CODE = "com.selvevio.hssn.HSSN.EXTRA_KEY_TEAPOT_ERROR_CODE";

	public static final String EXTRA_KEY_TEAPOT_ERROR_MESSAGE = "com.selvevio.hssn.HSSN.EXTRA_KEY_TEAPOT_ERROR_MESSAGE";

	public static final String ACTION_SHOW_PROGRESS = "com.selvevio.hssn.HSSN.ACTION_SHOW_PROGRESS";

	public static final String ACTION_END_PROGRESS = "com.selvevio.hssn.HSSN.ACTION_END_PROGRESS";

	/**
	 * Set only by the constructor, so getInstance returns null until the framework has created the
	 * Application.
	 */
	private static HSSN instance = null;

	private HSSNDatabaseHelper databaseHelper;

	private FileCacheManager fileCacheManager;

	private ImageDownloader imageDownloader;

	private ModelManager modelManager;

	private FeedManager feedManager;

	private AdvertisingManager advertisingManager;

	/**
	 * Holds setNetworkIndicator(true) calls not yet matched by a false call; it is only read or
	 * changed inside the synchronized setNetworkIndicator.
	 */
	private int networkIndicatorRequestCount = 0;

	/**
	 * Static, so one title is shared by the whole process; it stays null until
	 * setScoresAndScheduleTitle is called.
	 */
	private static String scoresAndScheduleTitle;

	/**
	 * A second construction in the same process throws IllegalStateException instead of replacing
	 * the stored instance.
	 */
	public HSSN() {
		if (instance != null) {
			throw new IllegalStateException("HSSN Application should be a singleton");
		} else {
			instance = this;
		}
	}

	public static HSSN getInstance() {
		return instance;
	}

	/**
	 * Built with the application context on the first call, then the same helper is returned on
	 * every later call; the other getters below follow this pattern.
	 */
	public HSSNDatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null) {
			databaseHelper = new HSSNDatabaseHelper(getApplicationContext());
		}

		return databaseHelper;
	}

	public SQLiteDatabase getWritableDatabase() {
		HSSNDatabaseHelper helper = getDatabaseHelper();
		return helper.getWritableDatabase();
	}

	public FileCacheManager getFileCacheManager() {
		if (fileCacheManager == null) {
			fileCacheManager = new FileCacheManager(getApplicationContext());
		}

		return fileCacheManager;
	}

	public ImageDownloader getImageDownloader() {
		if (imageDownloader == null) {
			imageDownloader = new ImageDownloader();
		}

		return imageDownloader;
	}

	public ModelManager getModelManager() {
		if (modelManager == null) {
			modelManager = new ModelManager();
		}

		return modelManager;
	}

	public FeedManager getFeedManager() {
		if (feedManager == null) {
			feedManager = new FeedManager();
		}

		return feedManager;
	}

	/**
	 * Callers get the AdvertisingManager type, while the object behind it is always a
	 * RealMediaAdvertisingManager.
	 */
	public AdvertisingManager getAdvertisingManager() {
		if (advertisingManager == null) {
			advertisingManager = new RealMediaAdvertisingManager();
		}

		return advertisingManager;
	}

	/**
	 * Sends the status code and message as extras; a receiver from getHSSNActivityReceiver reads
	 * them back in handleTeapotFailure.
	 */
	public void notifyTeapotFailure(DownloadResults downloadResults) {
		Intent teapotIntent = new Intent(ACTION_TEAPOT_ERROR);
		teapotIntent.putExtra(EXTRA_KEY_TEAPOT_ERROR_CODE, downloadResults.getStatusCode());
		teapotIntent.putExtra(EXTRA_KEY_TEAPOT_ERROR_MESSAGE, downloadResults.getStatusMessage());
		getApplicationContext().sendBroadcast(teapotIntent);
	}

	public void notifyProgress() {
		Intent progressIntent = new Intent(ACTION_SHOW_PROGRESS);
		getApplicationContext().sendBroadcast(progressIntent);
	}

	public void endProgress() {
		Intent progressIntent = new Intent(ACTION_END_PROGRESS);
		getApplicationContext().sendBroadcast(progressIntent);
	}

	/**
	 * An intent with no code extra counts as a network failure and gets the generic toast; a code
	 * of 500 with no message gives a toast ending in "500 ".
	 */
	public void handleTeapotFailure(Intent intent, Context context) {
		// NETWORK_FAILURE is the default when no status code was supplied, i.e. a network problem
		int errorCode = intent.getIntExtra(EXTRA_KEY_TEAPOT_ERROR_CODE, DownloadResults.NETWORK_FAILURE);
		String message = intent.getStringExtra(EXTRA_KEY_TEAPOT_ERROR_MESSAGE);
		if (errorCode == DownloadResults.NETWORK_FAILURE) {
			final Toast toast = Toast.makeText(context, "Sorry there was a problem refreshing the data. Please check your network settings and try again.",
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			if (message == null) {
				message = "";
			}
			final Toast toast = Toast.makeText(context, "Sorry there was a problem refreshing the data. " + errorCode + " " + message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Each activity gets its own receiver: an error shows a toast on that activity and stops its
	 * loading indicator, and the two progress actions start or stop its progress indicator.
	 */
	public BroadcastReceiver getHSSNActivityReceiver(final HSSNActivity activity) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ACTION_TEAPOT_ERROR.equals(action)) {
					handleTeapotFailure(intent, activity.asActivity());
					activity.stopLoadingIndicator();

				} else if (ACTION_SHOW_PROGRESS.equals(action)) {
					activity.startProgressIndicator();
				} else if (ACTION_END_PROGRESS.equals(action)) {
					activity.stopProgressIndicator();
				}
			}
		};
	}

	/**
	 * Registers one receiver for each of the three actions, so every broadcast from the notify
	 * methods reaches it.
	 */
	public void registerHSSNActivityReceiver(BroadcastReceiver receiver) {
		registerReceiver(receiver, new IntentFilter(ACTION_TEAPOT_ERROR));
		registerReceiver(receiver, new IntentFilter(ACTION_SHOW_PROGRESS));
		registerReceiver(receiver, new IntentFilter(ACTION_END_PROGRESS));
	}

	/**
	 * Only the first true posts the notification and only the drop back to zero cancels it: true,
	 * true gives count 2 with one notification, false leaves 1 with it still shown, and a second
	 * false reaches 0 and cancels it.
	 */
	synchronized public void setNetworkIndicator(boolean state) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (!state) {
			networkIndicatorRequestCount--;
			if (networkIndicatorRequestCount == 0) {
				nm.cancel(NETWORK_ACTIVITY_ID);
			}
		} else {
			if (networkIndicatorRequestCount == 0) {
				// Set the icon, scrolling text and timestamp
				Context context = getApplicationContext();
				
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				Notification n = new Notification(android.R.drawable.stat_notify_sync, null, System.currentTimeMillis());
				n.setLatestEventInfo(context, "HS Sports", "Syncing data", contentIntent);
				// The ongoing and no-clear flags stop the user from dismissing the indicator while
				// requests are active.
				n.flags |= Notification.FLAG_ONGOING_EVENT;
				n.flags |= Notification.FLAG_NO_CLEAR;
				nm.notify(NETWORK_ACTIVITY_ID, n);
			}
			networkIndicatorRequestCount++;
		}
	}

	/**
	 * Parse and comScore are set up here, once per process, before any activity uses the helpers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize Parse
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

		// Initialize comScore
		Census.getInstance().notifyStart(getApplicationContext(), "YOUR_COMSCORE_CUSTOMER_ID", "YOUR_COMSCORE_PUBLISHER_SECRET");
	}

	public static String getScoresAndScheduleTitle() {
		return scoresAndScheduleTitle;
	}

	public static void setScoresAndScheduleTitle(String scoresAndScheduleTitle) {
		HSSN.scoresAndScheduleTitle = scoresAndScheduleTitle;
	}

}
