/*
 * Join row between a game and a team; deleting either side deletes the link through its cascade
 * rule.
 */
package com.selvevio.hssn.db;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

/**
 * Links a multi-team game to one of its teams.
 */
public class GameTeam extends ActiveRecord {

	@DbColumn(cascadeDelete = true)
	public Game game;

	@DbColumn(cascadeDelete = true)
	public Team team;

	public Team getTeam() {
		return team;
	}

	/**
	 * Links the saved game to the saved team unless the link exists already.
	 */
	public static void createIfDoesNotExist(SQLiteDatabase db, Game game, Team team) throws DatabaseException {
		GameTeam gameTeam = new GameTeam();
		gameTeam.game = game;
		gameTeam.team = team;
		// Only the game and team columns go into the where clause, so any existing row with this
		// pair counts, whatever its _id; save runs only when none is found.
		if (gameTeam.selectAllOnColumns(db, "game", "team").isEmpty()) {
			gameTeam.save(db);
		}
	}
}
