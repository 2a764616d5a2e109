/*
 * Feeds a team's games to a list, mixing games stored locally with pages fetched later.
 * refreshData rebuilds the list from the team's latest games plus every game already paged in,
 * then posts to extraDataHandler, which notifies the list and the optional listener. When getView
 * reaches the last row, fetchMoreData asks ScoresHelper for the next page with this adapter as
 * callback, and parsedGames appends the games it finds in the database. getItemViewType picks one
 * of ten row layouts, and GameViewFactory turns that choice into a view. Fetching stays off until
 * setWaitingForData(false) is called, because waitingForData starts true.
 */
package com.selvevio.hssn.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.activities.HSSNActivity;
import com.selvevio.hssn.activities.HSSNActivityDelegate;
import com.selvevio.hssn.activities.LocalWebViewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter used for getting Game info from the db and building the view for
 * the entry in the ListView.
 */
public class GamesAdapter extends BaseAdapter implements ScoresHelper.GamesCallback {
    private static final String TAG = "TeamScoresAdapter";
    
    /**
     * Row layout ids returned by getItemViewType; they must stay within 0 to 9, because
     * getViewTypeCount reports 10 and GameViewFactory switches on these values.
     */
    public static final int VIEW_TYPE_PREVIOUS_PERIOD_HOME_AWAY = 0;
    public static final int VIEW_TYPE_PREVIOUS_PERIOD_MULTI = 1;
    public static final int VIEW_TYPE_PREVIOUS_EVENT_HOME_AWAY = 2;
    public static final int VIEW_TYPE_PREVIOUS_EVENT_MULTI = 3;
    public static final int VIEW_TYPE_PREVIOUS_PERIOD_HOME_AWAY_BOX = 4;
    public static final int VIEW_TYPE_PREVIOUS_PERIOD_MULTI_BOX = 5;
    public static final int VIEW_TYPE_PREVIOUS_EVENT_HOME_AWAY_BOX = 6;
    public static final int VIEW_TYPE_PREVIOUS_EVENT_MULTI_BOX = 7;
    public static final int VIEW_TYPE_HOME_AWAY_PREVIEW = 8;
    public static final int VIEW_TYPE_MULTI_PREVIEW = 9;
    
    protected LayoutInflater inflater;
    protected ArrayList<Game> games;
    /**
     * Games added by parsedGames, kept so that refreshData can append them again after it rebuilds
     * games from the database.
     */
    private ArrayList<Game> extraGames = new ArrayList<Game>();
    protected SQLiteDatabase db;
    protected Team team;
    protected HSSNActivity parent;
    private GameDataChangedListener listener;
    /**
     * Created with no Looper argument, so messages are handled on the thread that built the
     * adapter; refreshData and parsedGames post here instead of notifying the list directly.
     */
    private Handler extraDataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyDataSetChanged();
            if (listener != null) {
                listener.gameDataChanged();
            }
        }
        
    };
    /**
     * Last page loaded; each request asks for currentPage + 1, and the counter advances only when
     * a non-empty page arrives.
     */
    private int currentPage = 1;
    /**
     * Cleared for good once a fetch returns an empty or null page.
     */
    private boolean fetchMore = true;
    /**
     * Starts true, so no page is requested until the owner calls setWaitingForData(false);
     * fetchMoreData sets it again to block duplicate requests while one is pending.
     */
    private boolean waitingForData = true;
    /**
     * While true, refreshData does nothing and parsedGames ignores non-empty pages.
     */
    private boolean freezeRefreshFunctionality = false;

    public GamesAdapter(HSSNActivity parent, Team team, GameDataChangedListener listener) {
        this.parent = parent;
    	this.team = team;
    	this.listener = listener;
        inflater = (LayoutInflater) parent.asActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        db = HSSN.getInstance().getWritableDatabase();
    }

    public void removeListener() {
        listener = null;
    }
    
    public boolean canFetchMore() {
    	return fetchMore;
    }

    public void setWaitingForData(boolean waitingForData) {
        this.waitingForData = waitingForData;
    }
    
    /**
     * Replaces games with a new list rather than clearing the old one. Lazy games are refreshed as
     * they are added; an exception ends the loop for that source, keeping only the games added
     * before it.
     */
    public void refreshData() {
    	if (!freezeRefreshFunctionality) {
	        games = new ArrayList<Game>();
	        List<Game> latestGames = team.getLatestGames(db);
	        addGamesToMyGamesList(latestGames, true);
	        addGamesToMyGamesList(extraGames, true);
	        extraDataHandler.sendMessage(new Message());
    	}
    }
    
    public void setFreezeRefreshFunctionality(boolean freeze) {
    	freezeRefreshFunctionality = freeze;
    }

    private void addGamesToMyGamesList(List<Game> gamesToAdd, boolean refresh) {

        try {
            for (Game game : gamesToAdd) {
                
                if (refresh) {
                    game.refreshIfLazy(db);
                }
                games.add(game);
            }

        }
        catch (Exception e) {
            Log.w(TAG, "Encountered a problem getting the latest game data: ", e);
        }
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public Object getItem(int position) {
    	// Loads lazy data before returning; on DatabaseException it returns null, which onClick
    	// checks and which sends getItemViewType into its catch.
    	Game result = games.get(position);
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
        // Stays -1 if the refresh fails.
        long result = -1;
        try {
            Game game = games.get(position);
            game.refreshIfLazy(db);
            result = game.getGameId();
        }
        catch (DatabaseException de) {
            Log.w(TAG, "Failed to get an id from a game", de);
        }
        
        return result;
    }

    @Override
    public View getView(final int index, View convertView, final ViewGroup parentGroup) {
    	
        // Drawing the last row starts a fetch: with 5 games, index 4 fetches when more pages may
        // exist and no request is pending.
        if (index == games.size() - 1 && fetchMore && !waitingForData) {
            
            fetchMoreData();
        }
    	
    	// The factory is chosen per row from getItemViewType, and the list reuses convertView only
    	// within the same type.
    	GameViewFactory factory = GameViewFactory.getInstance(this, index);
    	View result = factory.getView(this, index, convertView, parentGroup, team);
        HSSNActivityDelegate delegate = parent.getDelegate();
        // The score-submit listener is assigned first; then the whole row gets a click listener
        // that opens the game's web page by its id.
        delegate.assignSubmitScoreClickListener(parent.asActivity(), result, team);
        result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Re-reads the item at click time; a failed refresh gives null, and the click then
				// does nothing.
				Game game = (Game)getItem(index);
				if (game == null) {
					return;
				}
				Long gameId = game.getGameId();
				String url = "http://scores.example/m/game/" + gameId.toString() + "/#cmpid=hssports_app";
                Intent intent = new Intent(parent.asActivity(), LocalWebViewActivity.class);
                intent.putExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL, url);
                parent.asActivity().startActivity(intent);
			}
		});
        return result;
    }

    @Override
    public int getItemViewType(int position) {
    	// Type 0 is the default, and also the result when getItem returns null or anything else
    	// throws. Only the first row can get a preview type or a BOX variant. Example: a FINAL
    	// multi-team game with score type ebs gets 7 at position 0 and 3 at any later position.
    	int result = VIEW_TYPE_PREVIOUS_PERIOD_HOME_AWAY;
    	
    	try {
	    	Game game = (Game) getItem(position);
	    	GameStatus status = game.getGameStatus();
	    	
	    	if (position == 0 && (status == GameStatus.PREVIEW || status == GameStatus.POSTPONED || status == GameStatus.CANCELLED)) {
	    		if (game.isMultiTeam()) {
	    			result = VIEW_TYPE_MULTI_PREVIEW;
	    		} else {
	    			result = VIEW_TYPE_HOME_AWAY_PREVIEW;
	    		}
	    	} else if (game.getScoreType() == ScoreType.pbs) {
		    	if (game.isMultiTeam()) {
		    		if (position == 0) {
		    			result = VIEW_TYPE_PREVIOUS_PERIOD_MULTI_BOX;
		    		} else {
		    			result = VIEW_TYPE_PREVIOUS_PERIOD_MULTI;
		    		}
		    	} else {
		    		if (position == 0) {
		    			result = VIEW_TYPE_PREVIOUS_PERIOD_HOME_AWAY_BOX;
		    		} else {
		    			result = VIEW_TYPE_PREVIOUS_PERIOD_HOME_AWAY;
		    		}
		    	}
		    } else if (game.getScoreType() == ScoreType.ebs) {
		    	if (game.isMultiTeam()) {
		    		if (position == 0) {
		    			result = VIEW_TYPE_PREVIOUS_EVENT_MULTI_BOX;
		    		} else {
		    			result = VIEW_TYPE_PREVIOUS_EVENT_MULTI;
		    		}
		    	} else {
		    		if (position == 0) {
		    			result = VIEW_TYPE_PREVIOUS_EVENT_HOME_AWAY_BOX;
		    		} else {
		    			result = VIEW_TYPE_PREVIOUS_EVENT_HOME_AWAY;
		    		}
		    	}
		    }
    	} catch (Exception e) {
    		Log.w(TAG, "A problem occurred checking the game type.", e);
    	}
    	
    	return result;
    }
    
    @Override
    public int getViewTypeCount() {
    	return 10;
    }

    private void fetchMoreData() {
    	
        waitingForData = true;
        // Sends the team id, the latest game id as a string and the next page number; results come
        // back through parsedGames.
        ScoresHelper.handleFetchPagedScoredListInBackground(team.getTeamId(), team.getLatestGameId() + "", 3600000L, currentPage  + 1, this);
    }

    @Override
    public void parsedGames(List<Game> parsedGames) {
    	
        // An empty or null page ends paging and unblocks the adapter.
        if (parsedGames == null || parsedGames.size() == 0) {

            fetchMore = false;
            waitingForData = false;
        }
        else if (!freezeRefreshFunctionality) {
            
            currentPage++;
            for (Game game : parsedGames) {

                // Checks to see if the parsed games actually exist in the database.
                // If the query is successful then the game exists and should be added
                // to the list of games to be displayed in the list.
                Game queryGame = new Game();
                queryGame.setGameId(game.getGameId());
                try {

                    List<Game> dbGames = queryGame.selectAll(db);
                    if (dbGames.size() > 0) {

                        // The refreshed database copy goes to extraGames for later refreshData
                        // calls, while the parsed object goes into the visible list.
                        Game dbGame = dbGames.get(0);
                        dbGame.refresh(db);
                        extraGames.add(dbGame);
                        games.add(game);
                    }
                }
                catch (DatabaseException de) {

                    Log.w(TAG, "Failed to query game.", de);
                }
            }
            waitingForData = false;
        }
        // Posted in every case so the list redraws, including after paging ends.
        extraDataHandler.sendMessage(new Message());
    }
    
    /**
     * Notified after each change that reaches the handler, unless removeListener has cleared it.
     */
    public static interface GameDataChangedListener {
        
        void gameDataChanged();
    }
}
