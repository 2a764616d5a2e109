/*
 * Lists all teams playing one sport, chosen by the sport id in the launching intent. Each clicked
 * team is toggled in or out of the user's followed teams through the shared model manager. The
 * list is a simple model over a sport-teams feed, read from its "teams" key and cached for one
 * hour. Each row shows a checked box when isMyTeam holds for its id.
 */
package com.selvevio.hssn.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.model.NameIdPairModel;
import com.selvevio.hssn.model.NameIdPairModelAdapter;

public class AddTeamBySportActivity extends BaseAddTeamActivity {
	public final static String EXTRA_KEY_SPORT_ID = "com.selvevio.hssn.activities.AddTeamBySchoolActivity.SPORT_ID";
	public final static String EXTRA_KEY_SPORT_NAME = "com.selvevio.hssn.activities.AddTeamBySchoolActivity.SPORT_NAME";
	
	/**
	 * Stays -1 when the intent carries no sport id.
	 */
	private long sportId = -1;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// This is read before super.onCreate because the base onCreate builds the adapter and so
		// calls getInitialModel, which needs sportId for the address.
		sportId = intent.getLongExtra(EXTRA_KEY_SPORT_ID, sportId);
		super.onCreate(savedInstanceState);
		String sportName = intent.getStringExtra(EXTRA_KEY_SPORT_NAME);
		if (sportName != null) {
			delegate.setTitleText(sportName);
		}
		// This screen hides the whole toggle container, so only the search box and list remain for
		// choosing teams.
		findViewById(R.id.toggle_button_container).setVisibility(View.GONE);
		loadingText.setText(R.string.loading_teams);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NameIdPairModel getInitialModel() {
		HSSN hssn = HSSN.getInstance();
		ModelManager modelManager = hssn.getModelManager();
		// The sport id is sent as the afs query value. The 3600000 ms below is 60 × 60 × 1000, one
		// hour.
		String url = "http://scores.sportsnews.example/mapp/sportteams/?aff=5&afs=" + sportId;
		// Cached for one hour
		return modelManager.getSimpleModel(url, "teams", 3600000L);
	}
	/**
	 * This needs to be overridden as we need a slightly different model adapter for this class
	 */
	@Override
	protected NameIdPairModelAdapter getModelAdapter() {
		return new NameIdPairModelAdapter(getInitialModel(), getApplicationContext()) {
			private ModelManager modelManager = HSSN.getInstance().getModelManager();

			
			/**
			 * {@inheritDoc}
			 */
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int index, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView : inflater.inflate(R.layout.add_item_list_row_plus, parent, false);
				TextView tv = (TextView)v.findViewById(R.id.add_item_row_text);
				tv.setText(model.getName(index));
				// getItemId gives the team id that the followed check uses.
				Long id = getItemId(index);
				ImageView plusImageView = (ImageView)v.findViewById(R.id.add_team_plus);
				// Both branches set a drawable, so a recycled row never shows the previous team's
				// state.
				if (modelManager.isMyTeam(id)) {
					Drawable d = AddTeamBySportActivity.this.getResources().getDrawable(android.R.drawable.checkbox_on_background);
					plusImageView.setImageDrawable(d);
				} else {
					Drawable d = AddTeamBySportActivity.this.getResources().getDrawable(android.R.drawable.checkbox_off_background);
					plusImageView.setImageDrawable(d);
				}
				return v;
			}
		};
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) { 
		super.onListItemClick(l, v, position, id);
		Long teamId = adapter.getItemId(position);
		ModelManager manager = HSSN.getInstance().getModelManager();
		if (manager.isMyTeam(teamId)) {
			manager.removeTeamFromTeams(teamId);
			adapter.notifyDataSetChanged();
		} else {
			// Teams added from this screen store -1 for the school and this sport's id, the
			// reverse of the by-school screen.
			manager.addTeamToMyTeams(teamId, -1L, sportId);
			// notifyDataSetChanged redraws the rows so the clicked row's box flips at once.
			adapter.notifyDataSetChanged();
		}
	}
}
