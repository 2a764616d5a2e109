package com.selvevio.hssn.db;

/**
 * Interface for notifying any team observers of important updates.
 * 
 *
 */
public interface TeamObserver {


	/**
	 * Notifies observers all team data is changing.  
	 */
	public void teamsUpdated();
	
	/**
	 * Notifies observers the team with the given id was updated.
	 */
	public void teamUpdated(Long teamId);
	
}
