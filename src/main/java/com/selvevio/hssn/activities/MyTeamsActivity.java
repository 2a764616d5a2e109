/*
 * Lists the user's teams, with an optional promo header above the list and submit-score buttons in
 * a footer. Tapping a team opens its games, and tapping the promo opens its URL in
 * LocalWebViewActivity. While the screen is resumed, a Timer task reloads the teams and the promo,
 * and the promo callback adds, updates or removes the header. The edit button is shown only while
 * the adapter holds at least one team. On creation, the user is asked about push notifications
 * until they have answered once, and the answer is kept in shared preferences.
 */
package com.selvevio.hssn.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.MyTeamsAdapter;
import com.selvevio.hssn.db.Promo;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.notification.ParseManager;
import com.selvevio.hssn.util.HSSNMovementMethod;
import com.omniture.AppMeasurement;

import java.util.Timer;
import java.util.TimerTask;

public class MyTeamsActivity extends AbstractMyTeamsActivity
{
	/**
	 * Preferences file and key recording whether the push-notification question has been answered;
	 * a yes and a no both set it to true.
	 */
	public static final String NOTIFICATION_PREFERENCE = "NotificationPreferences";
	public static final String PARSE_PUSH_CONFIRMATION = "parse_push_confirmation";
	private AppMeasurement appMeasurement;
	/**
	 * A single timer is used for the activity's whole life. A new task is scheduled on each resume
	 * and cancelled on pause, and the timer itself is cancelled in onDestroy.
	 */
	private Timer refreshTimer = new Timer();
	private RefreshPromoRunnable refreshPromoRunnable;
	/**
	 * Non-null only while a promo header is attached; while it is attached, each list position is
	 * one higher than its adapter index.
	 */
	private View promoHeader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		delegate.setTitleTextById(R.string.my_teams_activity_title);
		Button leftButton = delegate.getLeftButton();
		leftButton.setText(R.string.edit);
		// The same button setup is applied to the empty-list layout and to the footer, so the
		// buttons work whether or not any teams are listed.
		View contentView = findViewById(R.id.empty_my_team_layout);
		setupButtons(contentView);
		Promo promo = Promo.getAllEvent();
		// The header and footer are added before setAdapter, because older Android versions reject
		// header or footer additions once a list has an adapter.
		setupHeader(promo);
		ListView listView = getListView();
		contentView = getLayoutInflater().inflate(R.layout.my_teams_button_footer_wrapper, listView, false);

		// The footer is not selectable, so taps on it do not reach onListItemClick as a list item.
		listView.addFooterView(contentView, null, false);
		setupButtons(contentView);
		myTeamsAdapter = new MyTeamsAdapter(this);
		listView.setAdapter(myTeamsAdapter);
		// Adding or removing teams re-evaluates the edit button through setLeftButtonState.
		myTeamsAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				setLeftButtonState();
			}

			@Override
			public void onInvalidated()
			{
			}

		});

		leftButton.setOnClickListener(new View.OnClickListener()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MyTeamsActivity.this, EditMyTeamsActivity.class);
				startActivity(intent);
			}
		});
		setLeftButtonState();
		handleNotificationConfirmation();
	}

	private void setupHeader(Promo promo)
	{
		ListView listView = getListView();
		// There are three cases: a promo with no header inflates and attaches one; a promo with an
		// existing header just refills it; no promo removes any attached header and resets the
		// field, so positions line up with adapter indexes again.
		if (promo != null) {
			if (promoHeader == null) {
				promoHeader = getLayoutInflater().inflate(R.layout.my_team_header, listView, false);
				listView.addHeaderView(promoHeader, null, true);
			}
			setupHeader(promoHeader, promo);
		} else if (promoHeader != null) {
		  	listView.removeHeaderView(promoHeader);
		   	promoHeader = null;
		} 
		
	}
	
	public void setupHeader(View promoHeader, final Promo promo)
	{
		TextView headline = (TextView) promoHeader.findViewById(R.id.featured_event_title);
		TextView content = (TextView) promoHeader.findViewById(R.id.featured_event_content);
		headline.setText(promo.getHeadline());
		// Tapping a link inside the promo text opens that link, and tapping elsewhere in the text
		// opens the promo's own URL.
		HSSNMovementMethod.MovementCallback callback = new HSSNMovementMethod.MovementCallback() {
			@Override
			public void urlTouched(String url) {
				handlePromoClick(url);
			}
			@Override
			public void otherTouched() {
				handlePromoClick(promo.getUrl());
			}
		};
		HSSNMovementMethod movementCallback = new HSSNMovementMethod(callback);
		content.setMovementMethod(movementCallback);
		// The promo content is HTML and is rendered as styled text, so its links are handled by
		// the movement method set above.
		content.setText(Html.fromHtml(promo.getContent()));
		promoHeader.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				handlePromoClick(promo.getUrl());
			}
		});
		promoHeader.invalidate();
	}

	private void handlePromoClick(String url) {
		Intent intent = new Intent(this, LocalWebViewActivity.class);
		intent.putExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL, url);
		startActivity(intent);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		appMeasurement = delegate.getAppMeasurementWithCommonConfiguration(this, "myteams");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new task is created on each resume because a TimerTask cannot be scheduled again once
		// it has been cancelled. A delay of 0 makes the first refresh run at once.
		refreshPromoRunnable = new RefreshPromoRunnable();
		// refresh teams and promo every three minutes while visible
		refreshTimer.scheduleAtFixedRate(refreshPromoRunnable, 0L, 180000L);
		handleResumeAdvert();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		//@formatter:off	
				// --- OMNITURE ----------
		            try {
			            // call track when your page view loads...
			            appMeasurement.track();
		            }
		            catch (Throwable e)
		            {
			            Log.w("Omniture", "A problem occurred in Omniture", e);
		            }

		        // -----------------------
		//@formatter:on
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(refreshPromoRunnable != null) {
			// Cancelling the task stops the refreshes while the activity is paused. The timer
			// thread itself keeps running until onDestroy.
			refreshPromoRunnable.cancel();
			refreshPromoRunnable = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		refreshTimer.cancel();
	}

	private void setLeftButtonState()
	{
		int visibility = View.VISIBLE;
		Button leftButton = delegate.getLeftButton();
		// With zero teams, the edit button is both disabled and removed from the layout.
		boolean enabled = (myTeamsAdapter.getCount() > 0);
		if(!enabled)
		{
			visibility = View.GONE;
		}
		leftButton.setEnabled(enabled);
		leftButton.setVisibility(visibility);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.standard_menu, menu);
		return true;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		switch(item.getItemId())
		{
		case R.id.refresh_item:
			HSSN app = HSSN.getInstance();
			ModelManager modelManager = app.getModelManager();
			modelManager.refreshMyTeamsFromFeed(-1L);
			break;

		case R.id.settings_item:
			delegate.openSettings(this);
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void doSetContentView()
	{
		this.setContentView(R.layout.my_teams_view);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		super.onListItemClick(listView, view, position, id);

		if (promoHeader != null) {
			// the promo header occupies the first list position
			Team team = (Team) myTeamsAdapter.getItem(position - 1);
			if (team == null) {
				return;
			}
			Intent intent = new Intent(this, GamesActivity.class);
			intent.putExtra(GamesActivity.EXTRA_KEY_TEAM_ID, team.getTeamId());
			startActivity(intent);
		} else {
			Team team = (Team) myTeamsAdapter.getItem(position);
			if (team == null) {
				return;
			}
			Intent intent = new Intent(this, GamesActivity.class);
			intent.putExtra(GamesActivity.EXTRA_KEY_TEAM_ID, team.getTeamId());
			startActivity(intent);
		}
	}

	private void handleNotificationConfirmation()
	{
		Context context = getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false, so the dialog appears on every creation until the user has answered
		// it once.
		boolean showConfirmation = prefs.getBoolean(PARSE_PUSH_CONFIRMATION, false);
		if(!showConfirmation)
		{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.push_notifications)
			.setMessage(R.string.push_notification_confirm_body)
			.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					handleNotificationConfirmation(true);
				}
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					handleNotificationConfirmation(false);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog without choosing counts as a no, and it too marks the
					// question as answered.
					handleNotificationConfirmation(false);
				}
			})
			.show();
		}
	}

	private void handleNotificationConfirmation(boolean enabledPushNotifications)
	{
		Context context = getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The answered flag is written before notifications change, so the dialog is not shown
		// again whatever the choice; commit writes synchronously.
		editor.putBoolean(PARSE_PUSH_CONFIRMATION, true);
		editor.commit();
		ParseManager.saveNotificationState(enabledPushNotifications);
		if(enabledPushNotifications)
		{
			ModelManager manager = HSSN.getInstance().getModelManager();
			// Enabling registers push notifications for the team ids currently held by the model.
			ParseManager.enablePushNotification(manager.getMyTeamIds());
		}
		else
		{
			ParseManager.disablePushNotification();
		}
	}

	private class RefreshPromoRunnable extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's background thread, not the UI thread.
			ModelManager mgr = HSSN.getInstance().getModelManager();
			mgr.refreshMyTeamsFromFeed(-1L);
			mgr.refreshPromo(-1L, new PromoRefreshCallback());
		}
	}
	
	/**
	 * No promos removes the header, and a new promo shows it or refreshes its contents.
	 */
	private class PromoRefreshCallback implements Promo.PromoCallback {
		@Override
		public void noMorePromos() {
			setupHeader(null);
		}

		@Override
		public void newPromo(Promo promo) {
			setupHeader(promo);
		}
	}

}
