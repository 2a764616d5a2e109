/*
 * Lists the teams at one school, named by the school id in the launching intent. The user can tick
 * teams on and off their followed list or add them all at once. The data comes from a
 * school-sports feed cached for one hour. Each row shows a checked or unchecked box according to
 * the model manager's isMyTeam. Clicks and the add-all button change the model manager, then
 * notifyDataSetChanged redraws the boxes.
 */
package com.selvevio.hssn.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Sport;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.model.NameIdPairModel;
import com.selvevio.hssn.model.NameIdPairModelAdapter;
import com.selvevio.hssn.model.Sports;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTeamBySchoolActivity extends BaseAddTeamActivity {
	public final static String EXTRA_KEY_SCHOOL_ID = "com.selvevio.hssn.activities.AddTeamBySchoolActivity.SCHOOL_ID";
	public final static String EXTRA_KEY_SCHOOL_NAME = "com.selvevio.hssn.activities.AddTeamBySchoolActivity.SCHOOL_NAME";
	/**
	 * Stays -1 when the intent carries no school id extra.
	 */
	private long schoolId = -1;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// This is read before super.onCreate because the base onCreate calls getModelAdapter,
		// which calls getInitialModel, which builds the feed address from schoolId. Reading it
		// later would build the address with -1.
		schoolId = intent.getLongExtra(EXTRA_KEY_SCHOOL_ID, schoolId);
		super.onCreate(savedInstanceState);
		String schoolName = intent.getStringExtra(EXTRA_KEY_SCHOOL_NAME);
		if (schoolName != null) {
			delegate.setTitleText(schoolName);
		}
		// The school and sport toggles are hidden and a single add-all button is shown in their
		// place.
		findViewById(R.id.toggle_button_group).setVisibility(View.GONE);
		findViewById(R.id.single_button_group).setVisibility(View.VISIBLE);
		loadingText.setText(R.string.loading_teams);
		Button addAllButton = (Button)findViewById(R.id.single_button);
		addAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addAllTeams();
			}
		});
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NameIdPairModel getInitialModel() {
		// The school id goes in as the sid query value, so id 42 gives an address ending in
		// sid=42.
		String sportToSchoolUrl = "http://scores.sportsnews.example/mapp/schoolsports/?aff=5&sid=" + schoolId;
		Sport.updateSportFromSchoolSports(sportToSchoolUrl);
		// Cached for one hour
		return new Sports(sportToSchoolUrl, 3600000L, true) {

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected JSONArray getNameIdPairArray(JSONObject json) throws JSONException {
				// The team list sits under the "teams" key of the feed, so the model reads its
				// name/id pairs from that array.
				return json.getJSONArray("teams");
			}
		};
	}
	
	/**
	 * This needs to be overridden as we need a slightly different model adapter for this class
	 */
	@Override
	protected NameIdPairModelAdapter getModelAdapter() {
		// The model is built here through getInitialModel, because the base onCreate gets its
		// adapter only through this method.
		return new NameIdPairModelAdapter(getInitialModel(), getApplicationContext()) {
			private ModelManager modelManager = HSSN.getInstance().getModelManager();
			
			/**
			 * {@inheritDoc}
			 */
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int index, View convertView, ViewGroup parent) {
				// Recycled rows arrive showing the previous row's icon, which is why both branches
				// below set the drawable.
				View v = convertView != null ? convertView : inflater.inflate(R.layout.add_item_list_row_plus, parent, false);
				TextView tv = (TextView)v.findViewById(R.id.add_item_row_text);
				tv.setText(model.getName(index));
				Long id = getItemId(index);
				ImageView plusImageView = (ImageView)v.findViewById(R.id.add_team_plus);
				if (modelManager.isMyTeam(id)) {
					Drawable d = AddTeamBySchoolActivity.this.getResources().getDrawable(android.R.drawable.checkbox_on_background);
					plusImageView.setImageDrawable(d);
				} else {
					Drawable d = AddTeamBySchoolActivity.this.getResources().getDrawable(android.R.drawable.checkbox_off_background);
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
		// The row's id is the team id, and isMyTeam on it decides whether this click removes or
		// adds the team.
		Long teamId = adapter.getItemId(position);
		ModelManager manager = HSSN.getInstance().getModelManager();
		if (manager.isMyTeam(teamId)) {
			manager.removeTeamFromTeams(teamId);
			adapter.notifyDataSetChanged();
		} else {
			// Teams added here record this school's id and -1 for the sport.
			manager.addTeamToMyTeams(teamId, schoolId, -1L);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void addAllTeams() {
		ModelManager manager = HSSN.getInstance().getModelManager();
		int itemCount = adapter.getCount();
		// Teams already followed are skipped, so pressing add-all twice adds nothing new. A single
		// notifyDataSetChanged after the loop redraws every box.
		for (int i = 0; i < itemCount; i++) {
			Long id = adapter.getItemId(i);
			if (!manager.isMyTeam(id)) {
				// Add the team
				manager.addTeamToMyTeams(id, schoolId, -1L);
			}
		}
		adapter.notifyDataSetChanged();
	}
}
