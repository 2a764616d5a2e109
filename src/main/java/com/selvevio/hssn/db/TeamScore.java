package com.selvevio.hssn.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * Model object for persisting team score data.
 * 
 *
 */
public class TeamScore extends ActiveRecord {
	
    @DbColumn
	public Boolean homeTeam;
    @DbColumn
	public Boolean winner;
    @DbColumn
	public Integer ranking;
    @DbColumn
	public String score;
    @DbColumn
	public Team team;
    @DbColumn
	public BoxScore boxScore;
    @DbColumn
	public Period period;
	
	/**
	 * Returns true if the score is for the home team.  
	 * @return true if score is for home team
	 */
	public boolean isHomeTeam() {
		// A flag that was never set (null) reads as false.
		return homeTeam != null && homeTeam;
	}
	/**
	 * Sets the home team flag.  Set to true if the team is the home team.
	 * @param homeTeam true if home team
	 */
	public void setHomeTeam(boolean homeTeam) {
		// This takes a primitive, so once the flag is set through here it is never null.
		this.homeTeam = homeTeam;
	}
	/**
	 * Returns true if the team this score is for won the game.  
	 *  
	 * @return true if team this score is for won the game
	 */
	public boolean isWinner() {
		// As with homeTeam, a null winner flag reads as false.
		return winner != null && winner;
	}
	/**
	 * Indicates if the team won the game.
	 * 
	 * @param winner true if this team won the game
	 */
	public void setWinner(boolean winner) {
		this.winner = winner;
	}
	/**
	 * Returns ranking (if any) for the team data this is associated with.
	 * 
	 * @return team ranking, or null
	 */
	public Integer getRanking() {
		return ranking;
	}
	/**
	 * Sets ranking data for team at the time of the game.
	 * 
	 * @param ranking team ranking
	 */
	public void setRanking(Integer ranking) {
		this.ranking = ranking;
	}
	/**
	 * Kept as text. TeamHelper.setScore passes it straight to a TextView, where null shows as
	 * empty text.
	 */
	public String getScore() {
		return score;
	}
	public void setScore(String score) {
		this.score = score;
	}
	public Team getTeam() {
		return team;
	}
	public void setTeam(Team team) {
		this.team = team;
	}
	public BoxScore getBoxScore() {
		return boxScore;
	}
	public void setBoxScore(BoxScore boxScore) {
		this.boxScore = boxScore;
	}
	public Period getPeriod() {
		return period;
	}
	public void setPeriod(Period period) {
		this.period = period;
	}
	
	
}
