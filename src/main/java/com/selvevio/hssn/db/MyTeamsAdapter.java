/*
 * Lists the user's teams in their saved order and lets the user reorder them. refreshData loads
 * the ordered user teams from the database, move shifts one team in memory only, and saveOrder
 * writes each list position back as the team's user order, so saveOrder must follow move for a new
 * order to persist. getView fills a reusable row with the team name, its sport and win/loss/tie
 * record, its logo, and a live reporting button that opens the team's school and sport page.
 */
package com.selvevio.hssn.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.activities.LocalWebViewActivity;
import com.selvevio.hssn.model.Sports;

import java.util.ArrayList;
import java.util.List;

public class MyTeamsAdapter extends BaseAdapter {
    private static final String TAG = "MyTeamsAdapter";
    
    protected ArrayList<Team> myTeams;
    protected LayoutInflater inflater;
    protected int rowResourceId;
    protected SQLiteDatabase db;
    protected Sports sports;
    private Context mContext;
    
    /**
     * Uses the default team row layout.
     */
    public MyTeamsAdapter(Context context) {
        this(context, R.layout.my_teams_team_row);
    }
    
    /**
     * db and sports are set before refreshData runs, because it needs db; the data is loaded at
     * construction.
     */
    public MyTeamsAdapter(Context context, int resId){
    	rowResourceId=resId;
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        db = HSSN.getInstance().getWritableDatabase();
        sports = HSSN.getInstance().getModelManager().getAllSports();
        refreshData();
    }
    
    /**
     * On DatabaseException the list stays empty, and the list is still notified.
     */
    public void refreshData() {
        
        myTeams = new ArrayList<Team>();
        try {
            List<Team> teams = Team.selectOrderedUserTeams(db);
            myTeams.addAll(teams);
            
        }
        catch (DatabaseException de) {
            Log.w(TAG, "A problem occurred trying to get the user teams", de);
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Takes its own database handle; each team's index becomes its user order, and a failed save
     * is logged without stopping the rest.
     */
    public void saveOrder() {
        
        SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
        for (int i = 0; i < myTeams.size(); i++) {
            
            Team team = myTeams.get(i);
            team.setUserOrder(i);
            try {
                team.saveSilently(db);
            }
            catch (DatabaseException de) {
                Log.w(TAG, "A problem occurred saving user team order", de);
            }
        }
    }
    
    /**
     * Removes first, so newPosition is an index into the shortened list, and a value past its end
     * appends. Example: with 4 teams, moving 0 to 3 leaves 3 teams after removal, and since 3 >= 3
     * the team goes last. Only memory changes here.
     */
    public void move(int oldPosition, int newPosition) {
        
        Log.i(TAG, "MOVE... from:" + oldPosition + " to:" + newPosition);
        
        Team toMove = myTeams.remove(oldPosition);
        if (newPosition >= myTeams.size()) {
            myTeams.add(toMove);
        }
        else {
            myTeams.add(newPosition, toMove);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return myTeams.size();
    }

    @Override
    public Object getItem(int position) {
        
        // Returns null if loading the lazy team fails.
        Team result = myTeams.get(position);
        try {
            result.refreshIfLazy(db);
        }
        catch (DatabaseException de) {
            result = null;
            Log.w(TAG, "Failed to get an id from a team", de);
        }
        
        return result;
    }

    @Override
    public long getItemId(int position) {
        // Stays -1 when the refresh fails.
        long result = -1;
        try {
            Team team = myTeams.get(position);
            team.refreshIfLazy(db);
            result = team.getTeamId();
        }
        catch (DatabaseException de) {
            Log.w(TAG, "Failed to get an id from a team", de);
        }
        
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // getItem returns null when the refresh fails, and the row is then left empty.
        final Team team = (Team)getItem(position);
        if (team == null) {
            return inflater.inflate(rowResourceId, parent, false);
        }
        View result;
        // Rows are recycled, so each view below is set on both branches, including the background
        // and the button visibility.
        if (convertView != null) {
            
            result = convertView;
        }
        else {
            
            result = inflater.inflate(rowResourceId, parent, false);
        }
        
        // Alternate the background color
        if (position % 2 == 0) {
            result.setBackgroundColor(Color.parseColor("#fff2f2f2"));
        }
        else {
            result.setBackgroundColor(Color.parseColor("#ffdcdcdc"));
        }
        
        TextView label = (TextView)result.findViewById(R.id.add_item_row_text);
        label.setText(team.getTeamName());
        
        String sportName = sports.lookupSportNameById(team.getSportId(), true);
        // A null name from the lookup is shown as "Unknown Sport".
        if (sportName == null) {
            sportName = "Unknown Sport";
        }
        // Built as HTML for Html.fromHtml. &nbsp; keeps the gaps from collapsing, and the win,
        // loss and tie counts are bold.
        String labelScore = sportName + "&nbsp;&nbsp;&nbsp;"+
                "W<b><font color='#293546'>" + team.getWins() + "</font></b>&nbsp;&nbsp;&nbsp;"+
                "L<b><font color='#293546'>" + team.getLosses() + "</font></b>&nbsp;&nbsp;&nbsp;"+
                "T<b><font color='#293546'>" + team.getTies() + "</font></b>";
        TextView sportNameAndScores = (TextView)result.findViewById(R.id.sport_name_and_scores);
        sportNameAndScores.setText(Html.fromHtml(labelScore));
            
        ImageView iconView = (ImageView)result.findViewById(R.id.team_logo_image);
        TeamHelper.setLogoForTeam(team, iconView);
        
        //Setting up Live Reporting Button
        Button liveReportingButton = (Button) result.findViewById(R.id.live_reporting);
        if(team.isLiveReporting()){
        	liveReportingButton.setVisibility(View.VISIBLE);
        }
        else
        	liveReportingButton.setVisibility(View.GONE);
        	
        // The listener captures this row's team and is set again on each bind, so a recycled row
        // opens the page built from the current team's school and sport slugs.
        liveReportingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sportSlug = team.getSportSlug();
				String schoolSlug = team.getSchoolSlug();
				
				String url = "http://scores.example/m/school/" + 
						schoolSlug + "/" + sportSlug + "/#cmpid=hssports_app";

                Intent intent = new Intent(mContext, LocalWebViewActivity.class);
                intent.putExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL, url);
                mContext.startActivity(intent);
			}
		});
        return result;
    }
}
