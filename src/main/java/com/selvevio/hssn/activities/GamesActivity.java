/*
 * Shows one team's games, taking the team id from an intent extra and loading the Team from the
 * writable database. It fills a GamesAdapter and starts a background fetch of previous scores. One
 * Timer thread runs two kinds of task. One refreshes the team every minute while the screen is
 * resumed. The other refreshes the first-row game at that game's own rate and is re-planned in
 * gameDataChanged. Through TeamObserver, a change in the team's latest game id replaces the
 * adapter. A list footer shows either a loading spinner or a no-more-games message. Analytics are
 * set up in onPostCreate and sent on every onPostResume.
 */
package com.selvevio.hssn.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Game;
import com.selvevio.hssn.db.GamesAdapter;
import com.selvevio.hssn.db.ScoresHelper;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.db.TeamHelper;
import com.selvevio.hssn.db.TeamObserver;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.widget.NoGamesBanner;
import com.selvevio.hssn.widget.VisibilityAwareListView;
import com.omniture.AppMeasurement;

import java.util.Timer;
import java.util.TimerTask;

public class GamesActivity extends BaseHSSNListActivity implements TeamObserver, GamesAdapter.GameDataChangedListener
{
	/**
	 * Intent extra holding the team id as a long.
	 */
	public static final String EXTRA_KEY_TEAM_ID = "com.selvevio.hssn.activities.GamesActivity.EXTRA_KEY_TEAM_ID";

	private static final String TAG = "GamesActivity";

	/**
	 * 60000 ms. It is both the team-refresh period and the max cache age given to
	 * refreshTeamFromFeed.
	 */
	private static final long REFRESH_TEAM_DELAY = 60 * 1000L;

	/**
	 * A single background thread runs both task kinds, so their run methods execute off the UI
	 * thread. onDestroy cancels it.
	 */
	private Timer refreshTimer = new Timer();

	private AppMeasurement appMeasurement;

	protected Team myTeam;
	protected GamesAdapter gamesAdapter;
	protected SQLiteDatabase db;

	/**
	 * Null whenever no game refresh is scheduled; onPause and gameDataChanged reset it.
	 */
	private RefreshGameRunnable refreshGameTask;

	private ProgressBar loadMoreProgressBar;
	private TextView noMoreGamesTextView;
	private RefreshTeamRunnable refreshTeamRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		VisibilityAwareListView myListView = (VisibilityAwareListView) getListView();

		// Add footer
		View footer = getLayoutInflater().inflate(R.layout.games_list_footer, myListView, false);
		// The footer is not selectable, and it is added before setNewGamesAdapter sets the
		// adapter.
		myListView.addFooterView(footer, null, false);
		loadMoreProgressBar = (ProgressBar) footer.findViewById(R.id.load_more_games_progress_view);
		noMoreGamesTextView = (TextView) footer.findViewById(R.id.no_more_games_text);
		myListView.setVisibilityChangedListener(new VisibilityAwareListView.OnVisibilityChangedListener()
		{
			@Override
			public void onVisibilityChanged(ListView listView, int previousVisibility, int newVisibility)
			{
				// The advert choice depends on list visibility, so it is redone on every change.
				handleResumeAdvert();
			}
		});

		myListView.setItemsCanFocus(true);

		// A missing extra yields -1.
		Long teamId = getIntent().getLongExtra(GamesActivity.EXTRA_KEY_TEAM_ID, -1);

		try
		{
			db = HSSN.getInstance().getWritableDatabase();
			myTeam = Team.teamForId(teamId, db);
			myTeam.refreshIfLazy(db);

			// Refresh the latest game
			String latestGameId = myTeam.getLatestGameId();
			// Starts the background fetch of previous scores. When it finishes, the list is
			// notified and the waiting flag is cleared.
			refreshLatestGame(teamId, latestGameId, -1);

			this.delegate.setTitleText(myTeam.getTeamName());

			// Fill in the initial games
			setNewGamesAdapter(true);

			ViewGroup noGamesParent = (ViewGroup) findViewById(R.id.no_games_box_parent);

			// Set the no game result stuff
			NoGamesBanner banner = (NoGamesBanner) findViewById(R.id.no_game_result_box);
			banner.initializeWithTeam(db, myTeam);

			// Report score button...
			this.delegate.assignSubmitScoreClickListener(this, noGamesParent, myTeam);

			// Set up news button on right...
			Button rightButton = this.delegate.getRightButton();
			rightButton.setText(R.string.news);
			rightButton.setVisibility(View.VISIBLE);

			final String sportSlug = myTeam.getSportSlug();
			final String schoolSlug = myTeam.getSchoolSlug();
			rightButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// The same URL is built in clickLiveReporting from the team's school and sport
					// slugs.
					String newsUrl = "http://scores.example/m/school/" + schoolSlug + "/" + sportSlug
							+ "/#cmpid=hssports_app";

					Intent localWebIntent = new Intent(GamesActivity.this, LocalWebViewActivity.class);
					localWebIntent.putExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL, newsUrl);
					GamesActivity.this.startActivity(localWebIntent);
				}
			});
		}
		catch (DatabaseException de)
		{
			// Everything after the failing call is skipped, including the adapter, title and
			// buttons.
			Log.e(TAG, "Failed to initialize game view correctly.", de);
		}
	}

	private void setNewGamesAdapter(boolean setWaitingForData)
	{
		// Detaches the old adapter's listener so only the new adapter reports game changes here.
		if (gamesAdapter != null)
		{
			gamesAdapter.removeListener();
		}

		gamesAdapter = new GamesAdapter(this, myTeam, this);
		// True at creation, while the first fetch is pending. False when rebuilding after a
		// finished fetch.
		gamesAdapter.setWaitingForData(setWaitingForData);
		gamesAdapter.refreshData();

		VisibilityAwareListView myListView = (VisibilityAwareListView) getListView();
		myListView.setAdapter(gamesAdapter);
	}

	/*
	 * Keeps a refresh timer running for the game in the first row (if there is
	 * one) at that game's refresh rate.
	 */
	@Override
	public void gameDataChanged()
	{
		if (gamesAdapter.getCount() > 0)
		{
			Game latestGame = (Game) gamesAdapter.getItem(0);

			boolean shouldInstallTimer = false;
			Integer refreshRate = latestGame.getRefreshRate();
			// Four cases. No task and a rate: schedule one. A task and a rate: reschedule only if
			// the game or rate differs. A task and no rate: cancel it. No task and no rate:
			// nothing.
			if (refreshGameTask == null && refreshRate != null)
			{
				shouldInstallTimer = true;
			}
			else if (refreshGameTask != null && refreshRate != null)
			{
				// See if the task refresh rates are different...
				if (refreshGameTask.different(latestGame))
				{
					// If they are different, we shut off the old timer
					refreshGameTask.cancel();
					refreshGameTask = null;

					shouldInstallTimer = true;
				}
			}
			else if (refreshGameTask != null)
			{
				refreshGameTask.cancel();
				refreshGameTask = null;
			}

			if (shouldInstallTimer)
			{
				// A refresh rate of 30 gives 30000 ms, so the first run comes after 30 s and then
				// every 30 s.
				long repeatPeriod = 1000L * refreshRate.intValue();

				// Create the task
				this.refreshGameTask = new RefreshGameRunnable(latestGame);

				// Schedule it...
				this.refreshTimer.scheduleAtFixedRate(refreshGameTask, repeatPeriod, repeatPeriod);
			}
		}

		// Set the progress bar to indicate we can / cannot fetch more...
		setProgress();
	}

	private void setProgress()
	{
		// Shows the spinner while the adapter can fetch more games; otherwise shows the
		// no-more-games text.
		if (gamesAdapter.canFetchMore())
		{
			loadMoreProgressBar.setVisibility(View.VISIBLE);
			noMoreGamesTextView.setVisibility(View.GONE);
		}
		else
		{
			loadMoreProgressBar.setVisibility(View.GONE);
			noMoreGamesTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		String sportName = null;
		try
		{
			sportName = myTeam.getSportName(db);
		}
		catch (DatabaseException e)
		{
			Log.w(TAG, "Failed to get the sport name for our team");
		}

		if (sportName == null)
		{
			// A failed lookup or a null name becomes "", so toLowerCase always has a string.
			sportName = "";
		}

		sportName = sportName.toLowerCase();

		// Page name "teampage", tagged with the school id and the lowercased sport name.
		this.appMeasurement = this.delegate.getAppMeasurementWithCommonConfiguration(this, "teampage");
		this.appMeasurement.prop10 = myTeam.getSchoolId() + "";
		this.appMeasurement.prop4 = sportName;
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		try
		{
			// Sent on every resume. Any Throwable from analytics is only logged, so it cannot
			// crash the screen.
			this.appMeasurement.track();
		}
		catch (Throwable t)
		{
			Log.w("Omniture", "A problem occurred in Omniture", t);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		// The menu appears only once a team has loaded with a latest game id; returning false
		// shows none.
		if (myTeam != null && myTeam.getLatestGameId() != null)
		{
			getMenuInflater().inflate(R.menu.standard_menu, menu);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.settings_item:
				delegate.openSettings(this);
				break;

			case R.id.refresh_item:
			{
				Long teamId = myTeam.getTeamId();
				String latestGameId = myTeam.getLatestGameId();
				// Manual refresh takes the latest-game path, which replaces the whole adapter when
				// the fetch completes.
				handleNewLatestGame(teamId, latestGameId, -1);
			}
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void refreshGame(Game game, long maxCacheAge)
	{
		Long teamId = myTeam.getTeamId();
		Long gameId = game.getGameId();

		// Fetches the game's details, then refreshes the team, both with the same max cache age.
		ScoresHelper.handleGameDetails(teamId, gameId, true, maxCacheAge);
		TeamHelper.refreshTeamFromFeed(myTeam, maxCacheAge);
	}

	private void refreshLatestGame(Long teamId, String latestGameId, long maxCacheAge)
	{
		// A null, empty or "0" id means there is no latest game, so no fetch starts.
		if (latestGameId != null && latestGameId.length() > 0 && !"0".equals(latestGameId))
		{
			ScoresHelper.handlePreviousScoresListInBackground(teamId, latestGameId, maxCacheAge,
					new ScoresHelper.FinishedPreviousGameCallback()
					{
						@Override
						public void parsedPreviousGameComplete()
						{
							// Posting to the list view runs the adapter update on the UI thread,
							// whichever thread delivers the callback.
							getListView().post(new Runnable()
							{
								@Override
								public void run()
								{
									// When we get the response, refresh the list...
								    gamesAdapter.notifyDataSetChanged();
								    gamesAdapter.setWaitingForData(false);
								}
							});
						}
					});
		}
	}

	/**
	 * Unlike refreshLatestGame, it first updates the game details and then swaps in a fresh
	 * adapter instead of notifying the old one.
	 */
	private void handleNewLatestGame(Long teamId, String latestGameId, long maxCacheAge)
	{
		// Make sure game details is updated with the newest game...
		updateLatestGameDetails(teamId, latestGameId, maxCacheAge);

		if (latestGameId != null && latestGameId.length() > 0 && !"0".equals(latestGameId))
		{
			ScoresHelper.handlePreviousScoresListInBackground(teamId, latestGameId, maxCacheAge,
					new ScoresHelper.FinishedPreviousGameCallback()
					{
						@Override
						public void parsedPreviousGameComplete()
						{
							getListView().post(new Runnable()
							{
								@Override
								public void run()
								{
									// When we get the response, clear out the old games...
									setNewGamesAdapter(false);
								}
							});
						}
					});
		}
	}

	private void updateLatestGameDetails(Long teamId, String latestGameId, long maxCacheAge)
	{
		try
		{
			// A null or non-numeric id such as "" throws and is only logged. The previous-scores
			// fetch in handleNewLatestGame still runs if its own guard passes.
			Long latestGameLong = Long.parseLong(latestGameId);
			ScoresHelper.handleGameDetails(teamId, latestGameLong, true, maxCacheAge);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Failed to parse game id");
		}
	}

	@Override
	public void doSetContentView()
	{
		setContentView(R.layout.game_list_view);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Both tasks are cancelled, but the Timer thread stays alive so onResume can schedule
		// again.
		if (this.refreshGameTask != null)
		{
			this.refreshGameTask.cancel();
			this.refreshGameTask = null;
		}
		
		if (this.refreshTeamRunnable != null)
		{
			this.refreshTeamRunnable.cancel();
			this.refreshTeamRunnable = null;
		}

		ModelManager modelManager = HSSN.getInstance().getModelManager();
		// Paired with the addTeamObserver call in onResume, so teamUpdated is not delivered while
		// paused.
		modelManager.removeTeamObserver(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends the timer thread, which would otherwise outlive this activity.
		this.refreshTimer.cancel();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ModelManager modelManager = HSSN.getInstance().getModelManager();
		modelManager.addTeamObserver(this);
		
		// A new task is needed on each resume because a TimerTask can be scheduled only once.
		// Delay 0 makes the first team refresh run at once.
		this.refreshTeamRunnable = new RefreshTeamRunnable() ;
		this.refreshTimer.scheduleAtFixedRate(this.refreshTeamRunnable, 0, REFRESH_TEAM_DELAY);

		// The adapter is null if onCreate's database setup failed.
		if (gamesAdapter != null)
		{
			gamesAdapter.refreshData();

			if (gamesAdapter.getCount() > 0)
			{
				Game latestGame = (Game) gamesAdapter.getItem(0);
				// Refreshes the first-row game right away instead of waiting for its timer.
				refreshGame(latestGame, -1);
			}
		}

		handleResumeAdvert();
	}

	// From TeamObserver...
	@Override
	public void teamUpdated(Long teamId)
	{
		// Ignores updates for other teams.
		if (gamesAdapter != null && teamId.equals(myTeam.getTeamId()))
		{
			try
			{
				String currentLatestGame = myTeam.getLatestGameId();
				myTeam.refresh(db);
				String newLatestGameId = myTeam.getLatestGameId();

				// Compares ids from before and after the database refresh. "123" becoming "124"
				// freezes refresh on the old adapter and reloads, while a previously null id never
				// triggers a reload.
				if (currentLatestGame != null && !currentLatestGame.equals(newLatestGameId))
				{
					// The latest game has changed: freeze refreshing and
					// reload the games...
					gamesAdapter.setFreezeRefreshFunctionality(true);
					handleNewLatestGame(teamId, newLatestGameId, -1);
				}
			}
			catch (DatabaseException de)
			{
				Log.e(TAG, "Failed to refresh team", de);
			}

			// Runs even if the team refresh threw.
			gamesAdapter.refreshData();
		}
	}

	// From TeamObserver...
	@Override
	public void teamsUpdated()
	{
	}

	/**
	 * The public void method taking a View matches what a layout's android:onClick attribute
	 * requires.
	 */
	public void clickLiveReporting(View v)
	{
		final String sportSlug = myTeam.getSportSlug();
		final String schoolSlug = myTeam.getSchoolSlug();
		String newsUrl = "http://scores.example/m/school/" + schoolSlug + "/" + sportSlug
				+ "/#cmpid=hssports_app";

		Intent localWebIntent = new Intent(GamesActivity.this, LocalWebViewActivity.class);
		localWebIntent.putExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL, newsUrl);
		GamesActivity.this.startActivity(localWebIntent);
	}
	
	private class RefreshTeamRunnable extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the timer thread, with a cache age equal to the one-minute period.
			TeamHelper.refreshTeamFromFeed(myTeam, REFRESH_TEAM_DELAY);
		}
	}

	private class RefreshGameRunnable extends TimerTask
	{
		/**
		 * The game this task was scheduled for; different compares it with the current first row.
		 */
		private Game game;

		private RefreshGameRunnable(Game game)
		{
			this.game = game;
		}

		@Override
		public void run()
		{
			refreshGame(this.game, -1);
		}

		public boolean different(Game g)
		{
			// Examples: ids 5 and 6 give true; same id with rates 30 and 60, or null and 30, or 30
			// and null, give true; same id with both rates null gives false.
			long myId = game.getGameId();
			long otherId = g.getGameId();
			boolean result = false;

			if (myId != otherId)
			{
				result = true;
			}
			else
			{
				Integer myRefreshRate = game.getRefreshRate();
				Integer otherRefreshRate = g.getRefreshRate();

				if ((myRefreshRate == null && otherRefreshRate != null)
						|| (myRefreshRate != null && !myRefreshRate.equals(otherRefreshRate)))
				{
					result = true;
				}
			}

			return result;
		}
	}
}
