/*
 * Shows the user's followed teams and keeps the list current. Each resume registers this screen as
 * a team observer with the shared model manager and refreshes at once. Each pause unregisters it.
 * The teamUpdated and teamsUpdated callbacks that arrive in between refresh the list again.
 * Subclasses supply myTeamsAdapter and call setupButtons with the view holding the add-team,
 * submit-score and website buttons, which open the add-team screen or an in-app web view.
 */
package com.selvevio.hssn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.MyTeamsAdapter;
import com.selvevio.hssn.db.TeamObserver;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.util.Constants;

public abstract class AbstractMyTeamsActivity extends BaseHSSNListActivity implements TeamObserver {
	private static final String TAG = "AbstractMyTeamsActivity";
	
	/**
	 * The adapter responsible for extracting the teams from the database
	 */
	protected MyTeamsAdapter myTeamsAdapter;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The welcome text view is optional in the layout, so a layout without it just skips the
		// greeting.
		TextView tv = (TextView)findViewById(R.id.welcome_text);
		if (tv != null) {
			String welcomeText = getString(R.string.app_welcome, "SportsNews.example");
			tv.setText(welcomeText);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ModelManager manager = HSSN.getInstance().getModelManager();
		manager.removeTeamObserver(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ModelManager manager = HSSN.getInstance().getModelManager();
		// Registering here and removing in onPause keeps change callbacks to the time the screen
		// is in the foreground.
		manager.addTeamObserver(this);
		// Changes made while paused sent no callback here, so the list is reloaded on every
		// resume, for example after coming back from the add-team screens.
		tryRefresh();
	}
	
	public void teamUpdated(Long id) { tryRefresh(); }
	public void teamsUpdated() { tryRefresh(); }

	/**
	 * myTeamsAdapter belongs to subclasses and may still be null when the first resume or callback
	 * arrives, so the refresh is skipped until it exists.
	 */
	private void tryRefresh() {
		if (myTeamsAdapter != null) {
			myTeamsAdapter.refreshData();
		}
	}
	
	/**
	 * Sets up all the buttons in the layout 
	 * @param parent The view which is to contain the buttons
	 */
	protected void setupButtons(View parent) {
		// The three buttons are looked up without null checks, so the parent view must contain all
		// of their ids.
		Button addTeamButton = (Button)parent.findViewById(R.id.add_team_button);
		addTeamButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Add Team Selected");
				Intent intent = new Intent(AbstractMyTeamsActivity.this, AddTeamActivity.class);
				startActivity(intent);
			}
		});
		
		Button submitScoreButton = (Button)parent.findViewById(R.id.submit_score_button);
		// With the flag off, the button is set to GONE rather than hidden, so it takes no space in
		// the layout.
		if (Constants.SHOW_SUBMIT_BUTTON) {
			submitScoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "Submit Score Selected");
				}
			});
		} else {
			submitScoreButton.setVisibility(View.GONE);
		}
		
		Button linkToWebsiteButton = (Button)parent.findViewById(R.id.link_to_website_button);
		String buttonTitle = getString(R.string.website_button_title, "sportsnews.example");
		linkToWebsiteButton.setText(buttonTitle);
		linkToWebsiteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The page address reaches the web view as an intent extra under the key that the
				// web view activity defines.
				Intent intent = new Intent(AbstractMyTeamsActivity.this, LocalWebViewActivity.class);
				String url = "http://scores.sportsnews.example/m/#cmpid=hssports_app";
				intent.putExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL, url);
				startActivity(intent);
			}
		});
		delegate.assignSubmitScoreClickListener(this, parent);
	}
}
