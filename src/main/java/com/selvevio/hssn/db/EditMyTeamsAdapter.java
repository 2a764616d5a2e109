/*
 * Extends the my-teams list adapter with an editing row layout: the live-reporting button is
 * hidden, and each row gets a remove icon that toggles a per-team remove mode and a confirm icon
 * that drops the team. Remove mode is tracked by team ID in teamsInRemoveMode. Every toggle or
 * deletion calls notifyDataSetChanged, so getView redraws the rows from that state.
 */
package com.selvevio.hssn.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.hssn.R;

import java.util.ArrayList;

public class EditMyTeamsAdapter extends MyTeamsAdapter
{
	private static final String TAG = "EditMyTeamsAdapter";
	private Bitmap removeModeBitmap;
	private Bitmap rotatedRemoveModeBitmap;
	private ArrayList<Long> teamsInRemoveMode = new ArrayList<Long>();
	private ArrayList<Team> teamsWeHaveRemoved = new ArrayList<Team>();

	public EditMyTeamsAdapter(Context context)
	{
		super(context, R.layout.edit_my_teams_team_row);
		removeModeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.remove_row_icon);
	    Matrix rotateMatrix = new Matrix();
	    rotateMatrix.postRotate(90);
		// The copy rotated by 90 degrees is the icon shown on rows already in remove mode.
		rotatedRemoveModeBitmap = Bitmap.createBitmap(removeModeBitmap, 0, 0, removeModeBitmap.getWidth(), removeModeBitmap.getHeight(), rotateMatrix, true);
	}

	public View getView(final int index, View convertView, ViewGroup parent)
	{
		View listViewRow = super.getView(index, convertView, parent);
		Button liveReportingButton = (Button) listViewRow.findViewById(R.id.live_reporting);
		liveReportingButton.setVisibility(View.GONE);
		Team team = (Team) getItem(index);
		final long teamId = team.getTeamId();
		ImageView moveHandle = (ImageView) listViewRow.findViewById(R.id.move_handle_icon);

		final ImageView deleteImageView = (ImageView) listViewRow.findViewById(R.id.remove_row_image);
		final ImageView confirmDeleteIcon = (ImageView) listViewRow.findViewById(R.id.confirm_delete_button);

		// Both branches set visibility and enabled state on the handle and the confirm icon,
		// because a recycled row keeps whatever the previous team left there.
		if (teamsInRemoveMode.contains(teamId))
		{
			deleteImageView.setImageBitmap(rotatedRemoveModeBitmap);
			moveHandle.setVisibility(View.GONE);
			moveHandle.setEnabled(false);
			confirmDeleteIcon.setVisibility(View.VISIBLE);
			confirmDeleteIcon.setEnabled(true);
		}
		else
		{
			deleteImageView.setImageBitmap(removeModeBitmap);
			moveHandle.setVisibility(View.VISIBLE);
			moveHandle.setEnabled(true);
			confirmDeleteIcon.setVisibility(View.GONE);
			confirmDeleteIcon.setEnabled(false);
		}

		deleteImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (teamsInRemoveMode.contains(teamId))
				{
					// Removes by value, using the boxed ID, not by list position.
					teamsInRemoveMode.remove(Long.valueOf(teamId));
				}
				else
				{
					teamsInRemoveMode.add(teamId);
				}
				
				notifyDataSetChanged();
			}
		});

		confirmDeleteIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Looks the team up again by position at click time, takes it out of the in-memory
				// list and saves it as no longer a user team. A failed save is only logged, so the
				// row disappears either way.
				Team team = (Team) getItem(index);
				myTeams.remove(team);
				try
				{
					team.setUserTeam(false);
					team.save(db);
				}
				catch (DatabaseException de)
				{
					Log.w(TAG, "A problem occurred saving user team order", de);
				}
				notifyDataSetChanged();
			}
		});
		
		return listViewRow;
	}

	public void saveOrder()
	{
		super.saveOrder();
	}
}
