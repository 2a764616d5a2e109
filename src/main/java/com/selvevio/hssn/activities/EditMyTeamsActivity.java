/*
 * A screen for reordering the user's teams by drag and drop. Drops reported by the TouchListView
 * move rows in an EditMyTeamsAdapter. The Done button saves the new order and closes the screen.
 * An observer on the adapter also closes it as soon as the list has no rows. The activity
 * registers itself as a team observer with the model manager while it is created.
 */
package com.selvevio.hssn.activities;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.EditMyTeamsAdapter;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.view.TouchListView;

public class EditMyTeamsActivity extends AbstractMyTeamsActivity
{
	/**
	 * Receives the start and end row positions of a drag and passes them unchanged to the
	 * adapter's move.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			myTeamsAdapter.move(from, to) ;
		}
	} ;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		delegate.setTitleTextById(R.string.my_teams_activity_title); 

		Button leftButton = delegate.getLeftButton() ;
		leftButton.setText(R.string.done) ;
		leftButton.setVisibility(View.VISIBLE) ;
		View emptyContentsParent = findViewById(R.id.empty_my_team_layout) ;
		setupButtons(emptyContentsParent) ;
		
		// The cast works only if the layout from doSetContentView supplies a TouchListView as the
		// list.
		TouchListView myListView = (TouchListView) getListView();
		
	    ModelManager modelManager = HSSN.getInstance().getModelManager() ;
		modelManager.addTeamObserver(this);		
		myTeamsAdapter = new EditMyTeamsAdapter(this) ;
		setListAdapter(myTeamsAdapter);
		
		// Both change and invalidation trigger the count check, so removing the last team ends the
		// screen whichever way the adapter reports it.
		myTeamsAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override public void onChanged() { validateContentLength();}
			@Override public void onInvalidated() { validateContentLength() ; }
		});
		
		myListView.setDropListener(onDrop) ;
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The order is saved before finish, so the rearranged order is stored before the
				// screen goes away.
				myTeamsAdapter.saveOrder() ;
				finish() ;
			}
		});
	}
	
	private void validateContentLength()
	{
		// An empty adapter leaves nothing to reorder, so the screen closes.
		if (myTeamsAdapter.getCount() == 0)
			finish() ;
	}

	@Override
	public void doSetContentView()
	{
		setContentView(R.layout.edit_my_teams_view);
	}
}
