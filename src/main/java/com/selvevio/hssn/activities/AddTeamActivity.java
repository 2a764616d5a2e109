/*
 * Lets the user browse all schools or all sports and drill into one. Two toggle buttons act as a
 * radio pair that swaps the list's model between the two. The list starts on schools. A row click
 * checks which model the shared adapter holds and opens the by-school or by-sport screen, passing
 * the row's id and name as intent extras. An analytics page view is sent once creation finishes.
 */
package com.selvevio.hssn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.model.NameIdPairModel;
import com.selvevio.hssn.model.Schools;
import com.selvevio.hssn.model.Sports;
import com.selvevio.hssn.widget.RadioToggleButton;
import com.omniture.AppMeasurement;

public class AddTeamActivity extends BaseAddTeamActivity {

	private RadioToggleButton schoolButton;
	private RadioToggleButton sportButton;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The model's type records which toggle is active, because the toggle listeners replace
		// the model through switchModel.
		NameIdPairModel model = adapter.getModel();
		if (model instanceof Schools) {
			// Launch new activity for adding all possible teams
			Intent intent = new Intent(this, AddTeamBySchoolActivity.class);
			intent.putExtra(AddTeamBySchoolActivity.EXTRA_KEY_SCHOOL_ID, id);
			// getItem is cast to String here, and that display name is forwarded so the next
			// screen can show it as its title.
			String schoolName = (String)adapter.getItem(position);
			intent.putExtra(AddTeamBySchoolActivity.EXTRA_KEY_SCHOOL_NAME, schoolName);
			startActivity(intent);
		} else if (model instanceof Sports) {
			Intent intent = new Intent(this, AddTeamBySportActivity.class);
			intent.putExtra(AddTeamBySportActivity.EXTRA_KEY_SPORT_ID, id);
			String sportName = (String)adapter.getItem(position);
			intent.putExtra(AddTeamBySportActivity.EXTRA_KEY_SPORT_NAME, sportName);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		schoolButton = (RadioToggleButton)findViewById(R.id.school_button);
		sportButton = (RadioToggleButton)findViewById(R.id.sport_button);
		
		schoolButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the button being checked does any work. It force-toggles the other button,
				// so a callback for a button turning off changes nothing.
				if(isChecked) {
					// Toggle the sport button
					sportButton.forceToggle();
					HSSN hssn = HSSN.getInstance();
					ModelManager manager = hssn.getModelManager();
					// Fast scroll is turned off around the model swap and back on afterwards, the
					// same pairing the base class uses around search filtering.
					setFastScrollEnabledAndJigWidthIfEnabled(false);
					adapter.switchModel(manager.getAllSchools());
					setFastScrollEnabledAndJigWidthIfEnabled(true);
				}
			}
		});
		
		sportButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					// toggle the school button
					schoolButton.forceToggle();
					HSSN hssn = HSSN.getInstance();
					ModelManager manager = hssn.getModelManager();
					setFastScrollEnabledAndJigWidthIfEnabled(false);
					// The sport names come from the manager in its sport-name-before-gender form.
					adapter.switchModel(manager.getAllSportsWithSportNameBeforeGender());
					setFastScrollEnabledAndJigWidthIfEnabled(true);
				}
			}
		});
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		AppMeasurement appMeasurement = delegate.getAppMeasurementWithCommonConfiguration(this, "addteam");
		try {
			appMeasurement.track();
		} catch (Throwable e) {
			Log.w("Omniture", "A problem occurred in Omniture", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NameIdPairModel getInitialModel() {
		// Schools are the starting model, so a row click before any toggle opens the by-school
		// screen.
		HSSN hssn = HSSN.getInstance();
		ModelManager manager = hssn.getModelManager();
		return manager.getAllSchools();
	}

}
