package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.model.Sports;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class representing a high school team.  
 * 
 *
 */
public class Team extends ActiveRecord {
	
	// unique identifier between team and sport
    @DbColumn
	public Long teamId;
    
    @DbColumn
	public String teamName;
    
    @DbColumn
	public String sportSlug;
    
    @DbColumn
	public String schoolSlug;
    
    @DbColumn
	public Long sportId;
    
    @DbColumn
	public Long schoolId;
	
    @DbColumn
	public String latestGameId;
	
    @DbColumn
	public String logoUrl;
	
    @DbColumn
	public Integer wins;
	
    @DbColumn
	public Integer losses;
	
    @DbColumn
	public Integer ties;
	
    @DbColumn
	public Boolean userTeam;
	
    @DbColumn
	public Integer userOrder;
	
    @DbColumn
	public Boolean liveReporting;
	
	// holds comma delimited list of game id's
    @DbColumn
	public String latestGameIds;


	/**
	 * Returns the unique team id.  
	 * 
	 * @return team id
	 */
	public Long getTeamId() {
		return teamId;
	}

	public void setTeamId(Long teamId) {
		this.teamId = teamId;
	}

	/**
	 * Returns the friendly name for the team.
	 * 
	 * @return team name
	 */
	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	/**
	 * Returns the unique sport type id the team participates in.
	 * 
	 * @return sport id
	 */
	public Long getSportId() {
		return sportId;
	}

	public void setSportId(Long sportId) {
		this.sportId = sportId;
	}

	/**
	 * Returns the school id the team is associated with.
	 * 
	 * @return school id
	 */
	public Long getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(Long schoolId) {
		this.schoolId = schoolId;
	}

	/**
	 * Returns the id of the latest game the team played, or is playing.
	 * 
	 * @return id of latest game (as string), or null
	 */
	public String getLatestGameId() {
		return latestGameId;
	}

	/**
	 * Sets the latest game id as a string.
	 * 
	 * @param latestGameId game id
	 */
	public void setLatestGameId(String latestGameId) {
		this.latestGameId = latestGameId;
	}

	
	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	/**
	 * Returns the number of wins the team has in its current season.  
	 * 
	 * @return number of wins
	 */
	public Integer getWins() {
		// A stored null reads as 0, so callers need no null check. Losses and ties work the same
		// way.
		return wins == null ? 0 : wins;
	}

	public void setWins(Integer wins) {
		this.wins = wins;
	}

	/**
	 * Returns the number of losses the team has in its current season.
	 * 
	 * @return number of losses
	 */
	public Integer getLosses() {
		return losses == null ? 0 : losses;
	}

	public void setLosses(Integer losses) {
		this.losses = losses;
	}

	/**
	 * Returns the number of ties the team has in its current season.  
	 * 
	 * @return number of ties
	 */
	public Integer getTies() {
		return ties == null ? 0 : ties;
	}

	public void setTies(Integer ties) {
		this.ties = ties;
	}

	/**
	 * Returns true if the team is flagged as a user selected team.  This means the user 
	 * should see the team included in their list of teams to watch.  
	 * 
	 * @return true if on user list
	 */
	public Boolean isUserTeam() {
		return userTeam != null && userTeam == Boolean.TRUE;
	}

	public void setUserTeam(Boolean userTeam) {
		this.userTeam = userTeam;
		
		// user team out of list -- just clear out order
		if (!userTeam) {
			setUserOrder(null);
		}
		
	}

	/**
	 * Returns the order of the team in the user preferences list.  Determines the order
	 * the teams should be displayed in the application.  
	 * 
	 * @return order in the user's team list
	 */
	public Integer getUserOrder() {
		return userOrder;
	}

	public void setUserOrder(Integer userOrder) {
		this.userOrder = userOrder;
	}

	/**
	 * Returns the slug for the unique sport id.  
	 * Example: football, volleyball, etc..
	 * 
	 * @return sport slug
	 */
	public String getSportSlug() {
		return sportSlug;
	}

	public void setSportSlug(String sportSlug) {
		this.sportSlug = sportSlug;
	}

	/**
	 * Returns the slug for the unique school id.
	 * 
	 * @return school slug
	 */
	public String getSchoolSlug() {
		return schoolSlug;
	}

	public void setSchoolSlug(String schoolSlug) {
		this.schoolSlug = schoolSlug;
	}

	/**
	 * Returns true if the team is reporting live game data.
	 * 
	 * @return true if reporting live data
	 */
	public Boolean isLiveReporting() {
		return liveReporting != null && liveReporting;
	}

	public void setLiveReporting(Boolean liveReporting) {
		this.liveReporting = liveReporting;
	}
	
	/**
	 * Returns a list of the latest games the team has played, or is playing.   
	 * 
	 * @return list of latest game ID's
	 */
	public List<Long> getLatestGameIds() {
		
		ArrayList<Long> ids = new ArrayList<Long>();
		
		if (null != latestGameId) {
			// single latest game id
			Long id = Long.parseLong(latestGameId);
			ids.add(id);
		}
		
		if (null != latestGameIds) {
			
			String[] gameIds = latestGameIds.split(",");
			for (String g : gameIds) {
				
				Long id = Long.parseLong(g);
				ids.add(id);
			}
		}
		
		return ids;
	}
	
	public List<Game> getLatestGames(SQLiteDatabase db) {
		
		// get ids
		List<Long> ids = getLatestGameIds();
		
		return Game.getGames(ids, db);
		
	}
	
	/**
	 * Sets the latest games in the internal collection.  
	 * 
	 * @param games latest games
	 */
	public void setLatestGames(List<Game> games) {
		
		
		
		
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i < games.size(); i++) {
			
			Game g = games.get(i);
			Long id = g.getGameId();
			
			if (i > 0) {
				csv.append(",");
			}		
			csv.append(id);
		}

		// An empty list stores null rather than an empty string, so getLatestGameIds skips the
		// split. Games with ids 12 and 15 give "12,15".
		if (csv.length() > 0) {
			
			latestGameIds = csv.toString();
		} else {
			
			latestGameIds = null;
		}

		
	}
	
	/**
	 * Every normal save notifies team observers with this team. Use saveSilently to write without
	 * notifying.
	 */
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		
		Long id = super.save(db);
		
		// notify updated team
		HSSN.getInstance().getModelManager().notifyTeamObserversTeamUpdate(this);
		
		return id;
	}
	
	@Override
	public Long updateOrSave(SQLiteDatabase db, String... columnNames) throws DatabaseException {
		
		Long id = super.updateOrSave(db, columnNames);
		
		// notify updated team
		HSSN.getInstance().getModelManager().notifyTeamObserversTeamUpdate(this);
		
		return id;
	}
	
	/**
	 * Calls the base save directly and skips the observer notification in save. A caller using
	 * this must notify observers itself if they need the change.
	 */
	public void saveSilently(SQLiteDatabase db) throws DatabaseException {
		
		super.save(db);
	}
	
	
	
	public static List<Team> selectOrderedUserTeams(SQLiteDatabase db) throws DatabaseException {
		
		String whereClause = "userTeam = 1";
		// Under SQLite's ascending order, user teams with a null userOrder come before all
		// numbered ones.
		String orderby = "userOrder ASC";
		
		Team team = new Team();
		
		return team.query(db, null, whereClause, null, null, null, orderby);
	}
	
	public static Team teamForId(Long id, SQLiteDatabase db) throws DatabaseException {
		
		Team team = null;
		
		Team example = new Team();
		example.setTeamId(id);
		List<Team> teams = example.selectAll(db);
		// Returns null when no row has this id. If there are several, the first one returned is
		// used.
		if (teams.size() > 0) {
			
			team = teams.get(0);
		}
		
		return team;
		
	}

	/**
	 * Returns the human readable name for the sport the team is participating in.  
	 * Use the fully qualified sport id if possible.
	 * 
	 * @param db database
	 * @return sport name, or null
	 */
	public String getSportName(SQLiteDatabase db) throws DatabaseException {
		
		String name = null;
		
		// Column values are loaded before sportId is read, so the lookup uses the stored id.
		refreshIfLazy(db);
		
		Long sportId = getSportId();
		if (sportId != null) {
			
			// get from sports
			ModelManager mm = HSSN.getInstance().getModelManager();
			Sports sports = mm.getAllSports();
			
			name = sports.lookupSportNameById(sportId, true);
			
		}
		

		
		return name;
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		super.onUpgrade(db, oldVersion, newVersion);
		
		// Runs after the base upgrade. Only databases older than version 4 lack the column, and
		// SQLite rejects an ALTER that adds a column that already exists.
		if (oldVersion < 4) {
			// add the liveReporting column for databases older than version 4
			String upgradeSql = "ALTER TABLE " + this.getTableName() + " ADD COLUMN liveReporting INTEGER";
			db.execSQL(upgradeSql);
		}
	}
	
}
