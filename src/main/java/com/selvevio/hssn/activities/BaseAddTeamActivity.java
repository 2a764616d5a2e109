package com.selvevio.hssn.activities;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevio.hssn.R;
import com.selvevio.hssn.model.NameIdPairModel;
import com.selvevio.hssn.model.NameIdPairModelAdapter;

/**
 * This class is the base class of the AddTeamActivity and similar activities.
 * It provides additional functionality over the BaseHSSNListActivity, to provide
 * title switching, a "done" button and a "search" box.
 *
 */
public abstract class BaseAddTeamActivity extends BaseHSSNListActivity {
	/**
	 * This is the adapter that actually provides data to the listview. The same adapter
	 * is used for data in both the schools view and sports view.
	 */
	protected NameIdPairModelAdapter adapter;
	
	/**
	 * The "loading" indicator, displayed at the top of the list.
	 */
	protected TextView loadingText;
	
	/**
	 * The container for the empty view.
	 */
	private LinearLayout emptyLayout;
	
	/**
	 * The search box that is exposed at the top of the screen.
	 */
	private EditText searchBox;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The views below are looked up after super.onCreate, which must have set the content view
		// first.
		super.onCreate(savedInstanceState);
		loadingText = (TextView)findViewById(R.id.loading_message);
		emptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
		
		Button doneButton = delegate.getRightButton();
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setText(R.string.done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseAddTeamActivity.this, MyTeamsActivity.class);
				// CLEAR_TOP brings back the existing MyTeamsActivity and finishes the add-team
				// screens above it, so they are not left on the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		searchBox = (EditText)findViewById(R.id.search_box);
		// Disable the search box until the list is actually populated
		searchBox.setFocusable(false);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				// Fast scroll is reset around the filter change, the same way as around a model
				// switch.
				setFastScrollEnabledAndJigWidthIfEnabled(false);
				// Runs on every edit. Clearing the text with the delete icon clears the filter
				// too.
				adapter.setFilter(searchBox.getText().toString());
				setFastScrollEnabledAndJigWidthIfEnabled(true);
			}
		});
		
		searchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Only the Enter key-down is consumed, to hide the keyboard. Other keys and the
				// key-up still reach the EditText.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					consumed = true;
				}
				return consumed;
			}
		});
		
		ImageView deleteSearchIcon = (ImageView)findViewById(R.id.search_delete_icon);
		deleteSearchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});
		// Enable fast scrolling on the list
		ListView listView = getListView();
		// Fast scroll is turned on here, before the adapter exists. Later changes turn it off and
		// on around updates.
		listView.setFastScrollEnabled(true);
		/* Get the adapter from the derived class */
		adapter = getModelAdapter();
		
		// Check the count of the adapter, and if it zero then set the list loading and listener,
		// otherwise set the list as adapter and remove the loading indicator.
		if (adapter.getCount() == 0) {
			// Set the observer
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					loadingText.setVisibility(View.GONE);
					searchBox.setFocusableInTouchMode(true);
				}
			});
		} else {
			// The data is already there, so the search box is enabled at once.
			loadingText.setVisibility(View.GONE);
			// make the search box focusable
			searchBox.setFocusableInTouchMode(true);
		}
		
		// The observer is registered before the adapter is attached, so the first data change
		// cannot be missed.
		setListAdapter(adapter);
		// Sets the default title. Subclasses that set a title after super.onCreate returns replace
		// it.
		doSetTitle();
	}

	/**
	 * Returns an instance of the model adapter for use with this class.
	 * @return The adapter that should be assigned to this list.
	 */
	protected NameIdPairModelAdapter getModelAdapter() {
		return new NameIdPairModelAdapter(
				getInitialModel(), getApplicationContext()) {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View v = convertView != null ? convertView :
					inflater.inflate(R.layout.add_item_list_row, parent, false);
				
				TextView tv = (TextView)v.findViewById(R.id.add_item_row_text);
				tv.setText(model.getName(position));
				return v;
			}							
		};
	}
	
	/**
	 * This method is here to allow derived classes to override the title.
	 */
	protected void doSetTitle() {
		// set the title
		delegate.setTitleTextById(R.string.add_team);
	}
	
	/**
	 * Sets up the add team layout
	 */
	@Override
	public void doSetContentView() {
		setContentView(R.layout.add_team_listview);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopProgressIndicator() {
		super.stopProgressIndicator();
	}
	
	/**
	 * {@inheritDoc}
	 * This class is using an inline control, not a dialog.
	 */
	@Override
	public void stopLoadingIndicator() {
		// Loading here is an inline text, not a dialog. When it stops, the empty view is shown in
		// its place.
		loadingText.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Derived classes must implement this to return the initial model they want to use.
	 * @return The name id pair model to initialize this list with
	 */
	protected abstract NameIdPairModel  getInitialModel();
}
