/*
 * Checks the app's SQLite schema and its ActiveRecord layer on a Robolectric database. It covers
 * saving and reading records with every column type, lazy foreign keys, cascading and set-null
 * deletes, column-matched saves, quoting, and the upgrades to version 4. The three private helpers
 * save a team, a period and a team score, so the first test can build a whole box score in a few
 * lines. The upgrade tests write an old file with makeOldDatabase before they ask app() for the
 * database, and the assertions then expect version 4.
 */
package com.selvevio.hssn.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.selvevio.android.db.OneToManyCursor;
import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.selvevio.hssn.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The schema, its upgrades and the record library as the app uses them.
 */
public class DatabaseTest extends AppTestBase {

    /**
     * Saves a team under the given feed id and name and returns it, so a game, a game link or a
     * score can refer to it.
     */
    private static Team team(SQLiteDatabase db, long teamId, String name) throws DatabaseException {
        Team team = new Team();
        team.setTeamId(teamId);
        team.setTeamName(name);
        team.saveSilently(db);
        return team;
    }

    /**
     * The game test gives the "Final" period the higher ordinal and expects it to be the last row
     * of the box score's period cursor.
     */
    private static Period period(SQLiteDatabase db, BoxScore boxScore, int ordinal, String name) throws DatabaseException {
        Period period = new Period();
        period.setBoxScore(boxScore);
        period.setOrdinal(ordinal);
        period.setPeriodName(name);
        period.save(db);
        return period;
    }

    /**
     * The score is kept as text, as the assertions read it back ("21"); home sets the flag that
     * isHomeTeam later returns.
     */
    private static void score(SQLiteDatabase db, Period period, Team team, boolean home, String score) throws DatabaseException {
        TeamScore teamScore = new TeamScore();
        teamScore.setPeriod(period);
        teamScore.setTeam(team);
        teamScore.setHomeTeam(home);
        teamScore.setScore(score);
        teamScore.save(db);
    }

    /** A game with its box score, periods and team scores, read back the way the banners read it. */
    @Test
    public void gameWithBoxScoreReadsBackThroughTheCursors() throws Exception {
        // The game is saved before its box score because the box score refers to it. The second
        // game.save stores the box-score link, which could not exist at the first save.
        SQLiteDatabase db = app().getWritableDatabase();
        Team home = team(db, 1L, "Central");
        Team away = team(db, 2L, "Eastside");
        Game game = new Game();
        game.setGameId(500L);
        game.setHomeTeam(home);
        game.setAwayTeam(away);
        game.setGameStatus(GameStatus.FINAL);
        game.save(db);
        BoxScore boxScore = new BoxScore();
        boxScore.setGame(game);
        boxScore.setScoreType(ScoreType.pbs);
        boxScore.save(db);
        game.setBoxScore(boxScore);
        game.save(db);
        Period first = period(db, boxScore, 0, "1");
        Period total = period(db, boxScore, 1, "Final");
        score(db, first, home, true, "7");
        score(db, first, away, false, "3");
        score(db, total, home, true, "21");
        score(db, total, away, false, "10");

        // Reading back through getGames, the box score arrives lazy and holds only what
        // refreshIfLazy needs to load its row. numberOfTeams must count the home and away teams as
        // 2.
        Game read = Game.getGames(Arrays.asList(500L), db).get(0);
        assertEquals(GameStatus.FINAL, read.getGameStatus());
        assertEquals(2, read.numberOfTeams(db));
        BoxScore readBox = read.getBoxScore();
        assertTrue(readBox.isLazy());
        readBox.refreshIfLazy(db);
        assertTrue(readBox.isPeriodBased());
        OneToManyCursor<Period> periods = readBox.getPeriods();
        // moveToLast must land on the "Final" period (ordinal 1), and its score cursor must hold
        // one row per team.
        assertTrue(periods.moveToLast());
        Period last = periods.getActiveRecord();
        assertEquals("Final", last.getPeriodName());
        OneToManyCursor<TeamScore> scores = last.getTeamScore();
        assertEquals(2, scores.getCount());
        // The first score row is expected to be the home team's ("21"), which was saved before the
        // away team's for this period.
        assertTrue(scores.moveToFirst());
        TeamScore homeScore = scores.getActiveRecord();
        assertEquals("21", homeScore.getScore());
        assertTrue(homeScore.isHomeTeam());
        // The team behind a score is lazy as well, so its name is there only after refreshIfLazy.
        homeScore.getTeam().refreshIfLazy(db);
        assertEquals("Central", homeScore.getTeam().getTeamName());
    }

    /**
     * Version 4 is expected, and sqlite_master must list a table named after each record class;
     * the table name is the assertion message, so a failure names the missing table.
     */
    @Test
    public void schemaVersionFourHasOneTablePerRecordClass() {
        SQLiteDatabase db = app().getWritableDatabase();
        assertEquals(4, db.getVersion());
        for (String table : new String[] { "School", "Sport", "Team", "Period", "Game", "GameTeam", "BoxScore", "TeamScore", "Promo" }) {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table });
            assertTrue(table, cursor.moveToFirst());
            // Each lookup opens its own cursor, which is closed before the next name is tried.
            cursor.close();
        }
    }

    @Test
    public void everyColumnTypeRoundTripsAndNullStaysNull() throws Exception {
        SQLiteDatabase db = app().getWritableDatabase();
        Game game = new Game();
        game.setGameId(7L);
        game.setScheduledGameTime(new Date(1234567890123L));
        game.setClosed(true);
        game.setLiveReporting(false);
        game.setRefreshRate(30);
        game.setScoreType(ScoreType.ebs);
        game.save(db);
        Team team = new Team();
        team.setTeamId(3L);
        team.saveSilently(db);

        // A fresh Game is read by id, so every value comes from the row and none from the saved
        // object.
        Game read = new Game().byId(db, game.getId());
        assertEquals(new Date(1234567890123L), read.getScheduledGameTime());
        assertEquals(Boolean.TRUE, read.getClosed());
        assertEquals(Boolean.FALSE, read.isLiveReporting());
        assertEquals(Integer.valueOf(30), read.getRefreshRate());
        assertEquals(ScoreType.ebs, read.getScoreType());
        // Fields never set (updated, the second listed team, the status and the team's wins and
        // sport) must read back as null, not as 0 or false.
        assertNull(read.getUpdated());
        assertNull(read.getSecondListedTeam());
        assertNull(read.getGameStatus());
        Team readTeam = new Team().byId(db, team.getId());
        assertNull(readTeam.wins);
        assertNull(readTeam.getSportName(db));
    }

    @Test
    public void foreignKeysLoadLazilyBothWays() throws Exception {
        SQLiteDatabase db = app().getWritableDatabase();
        Game game = new Game();
        game.setGameId(9L);
        game.save(db);
        BoxScore boxScore = new BoxScore();
        boxScore.setGame(game);
        boxScore.setScoreType(ScoreType.ebs);
        boxScore.save(db);
        game.setBoxScore(boxScore);
        game.save(db);

        Game readGame = new Game().byId(db, game.getId());
        BoxScore readBox = readGame.getBoxScore();
        assertTrue(readBox.isLazy());
        assertTrue(readBox.refreshIfLazy(db));
        assertFalse(readBox.isLazy());
        assertTrue(readBox.getGame().isLazy());
        assertEquals(game.getId(), readBox.getGame().getId());
        assertEquals(ScoreType.ebs, readBox.getScoreType());
    }

    @Test
    public void deletingAGameCascadesToItsBoxScoreAndTeamLinks() throws Exception {
        SQLiteDatabase db = app().getWritableDatabase();
        Team team = team(db, 4L, "Northwood");
        Game game = new Game();
        game.setGameId(11L);
        game.setMultiTeam(true);
        game.save(db);
        game.addTeam(db, team, false);
        game.addTeam(db, team, false);
        BoxScore boxScore = new BoxScore();
        boxScore.setGame(game);
        boxScore.setScoreType(ScoreType.ebs);
        boxScore.save(db);
        assertEquals(1, new GameTeam().countWhere(db, "game = " + game.getId()));

        Game read = new Game().byId(db, game.getId());
        assertTrue(read.isMultiTeam());
        assertEquals("Northwood", readTeamName(db, read));
        // delete returns true and clears the id in memory. The box score and every GameTeam row
        // ("1 = 1" matches all rows) go with the game, but the team row stays.
        assertTrue(read.delete(db));
        assertNull(read.getId());
        assertEquals(0, new BoxScore().countWhere(db, "_id = " + boxScore.getId()));
        assertEquals(0, new GameTeam().countWhere(db, "1 = 1"));
        assertEquals(1, new Team().countWhere(db, "_id = " + team.getId()));
    }

    /**
     * The game must have at least one link. The first GameTeam row's team is refreshed in case it
     * is lazy, and its name is returned.
     */
    private static String readTeamName(SQLiteDatabase db, Game game) throws DatabaseException {
        OneToManyCursor<GameTeam> links = game.getGameTeams();
        links.moveToFirst();
        Team team = links.getActiveRecord().getTeam();
        team.refreshIfLazy(db);
        return team.getTeamName();
    }

    /** Records of a schema of their own, for the set-null rule no app class uses. */
    public static class Owner extends ActiveRecord {
        @DbColumn
        public String name;
    }

    public static class Pet extends ActiveRecord {
        /**
         * cascadeSetNull makes deleting an owner set this column to null in its pets instead of
         * removing them, as the pets test expects.
         */
        @DbColumn(cascadeSetNull = true)
        public Owner owner;
        @DbColumn
        public String name;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deletingARecordNullsSetNullReferencesAndAFailedInsertKeepsNoId() throws Exception {
        // A separate helper with file pets.db at version 1 creates tables for Owner and Pet only,
        // so the app's schema takes no part.
        SQLiteDatabase db = new SelveVioDatabaseHelper(RuntimeEnvironment.getApplication(), "pets.db", 1,
                new Class[] { Owner.class, Pet.class }).getWritableDatabase();
        Owner owner = new Owner();
        owner.name = "Sam";
        owner.save(db);
        Pet pet = new Pet();
        pet.owner = owner;
        pet.name = "Rex";
        pet.save(db);

        // After the owner is deleted, the pet row remains, with owner null and its name still Rex.
        assertTrue(owner.delete(db));
        Pet read = new Pet().byId(db, pet.getId());
        assertNull(read.owner);
        assertEquals("Rex", read.name);
        // The first delete cleared the owner's id, so a second delete must throw and must also
        // leave no transaction open.
        try {
            owner.delete(db);
            fail("a record without _id cannot be deleted");
        } catch (DatabaseException expected) {
            assertFalse(db.inTransaction());
        }

        Pet stray = new Pet();
        stray.owner = owner;
        // Setting the owner's id to 99, which no row has, makes the pet's insert fail. The failed
        // insert must leave stray without an id.
        owner._id = 99L;
        try {
            stray.save(db);
            fail("the owner 99 is not stored");
        } catch (DatabaseException expected) {
            assertNull(stray.getId());
        }
    }

    @Test
    public void updateOrSaveMatchesOnColumnsAndRefusesSeveralMatches() throws Exception {
        SQLiteDatabase db = app().getWritableDatabase();
        Sport sport = new Sport();
        sport.setSportId(5L);
        sport.setName("Golf");
        sport.updateOrSave(db, "sportId");
        Sport again = new Sport();
        again.setSportId(5L);
        again.setName("Boys Golf");
        again.updateOrSave(db, "sportId");
        assertEquals(sport.getId(), again.getId());
        assertEquals(1, new Sport().countWhere(db, "sportId = 5"));

        // After twin is saved, two rows are named "Boys Golf", so matching on name is ambiguous
        // and must throw without giving byName an id.
        Sport twin = new Sport();
        twin.setSportId(6L);
        twin.setName("Boys Golf");
        twin.save(db);
        Sport byName = new Sport();
        byName.setName("Boys Golf");
        try {
            byName.updateOrSave(db, "name");
            fail("two rows match");
        } catch (DatabaseException expected) {
            assertNull(byName.getId());
        }
    }

    @Test
    public void quotesInValuesAreEscapedAndNullMatchesIsNull() throws Exception {
        SQLiteDatabase db = app().getWritableDatabase();
        team(db, 12L, "St. Mary's");
        team(db, 13L, null);
        Team example = new Team();
        example.setTeamName("St. Mary's");
        List<Team> found = example.selectAll(db);
        assertEquals(1, found.size());
        assertEquals(Long.valueOf(12L), found.get(0).getTeamId());
        // selectAllOnColumns matches on teamName even though it is null, which must act as IS NULL
        // and find only team 13.
        List<Team> unnamed = new Team().selectAllOnColumns(db, "teamName");
        assertEquals(1, unnamed.size());
        assertEquals(Long.valueOf(13L), unnamed.get(0).getTeamId());
    }

    /** Makes the database file as an older version left it: v3 lacks Team.liveReporting; v2 also lacks Promo. */
    private static void makeOldDatabase(int version) {
        // Opens the app's database file directly rather than through its helper, so no upgrade
        // runs here. Each record's onCreate builds its table, then what the old version lacked is
        // dropped.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(HSSNDatabaseHelper.DATABASE_NAME), null);
        for (ActiveRecord record : new ActiveRecord[] { new School(), new Sport(), new Team(), new Period(), new Game(),
                new GameTeam(), new BoxScore(), new TeamScore(), new Promo() }) {
            record.onCreate(db);
        }
        db.execSQL("ALTER TABLE Team DROP COLUMN liveReporting");
        if (version == 2) {
            db.execSQL("DROP TABLE Promo");
        }
        // One team row and one game row let the upgrade tests see which tables keep their data.
        db.execSQL("INSERT INTO Team (teamId, teamName) VALUES (1, 'Central')");
        db.execSQL("INSERT INTO Game (gameId) VALUES (77)");
        // The old number is stamped so that the app's helper, which opens the file next, finds a
        // version below 4.
        db.setVersion(version);
        db.close();
    }

    /**
     * LIMIT 0 returns no rows, but the cursor still carries the column names, which getColumnIndex
     * searches; -1 means the column is absent.
     */
    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        boolean result = cursor.getColumnIndex(column) >= 0;
        cursor.close();
        return result;
    }

    @Test
    public void upgradeFromVersionTwoAddsPromoAndLiveReportingAndRebuildsGames() throws Exception {
        makeOldDatabase(2);
        SQLiteDatabase db = app().getWritableDatabase();
        assertEquals(4, db.getVersion());
        assertTrue(hasColumn(db, "Team", "liveReporting"));
        assertTrue(hasColumn(db, "Promo", "headline"));
        assertEquals(0, new Game().countWhere(db, "gameId = 77"));
        assertEquals("Central", Team.teamForId(1L, db).getTeamName());
    }

    @Test
    public void upgradeFromVersionThreeAddsLiveReportingAndKeepsGames() throws Exception {
        makeOldDatabase(3);
        SQLiteDatabase db = app().getWritableDatabase();
        assertEquals(4, db.getVersion());
        assertTrue(hasColumn(db, "Team", "liveReporting"));
        assertEquals(1, new Game().countWhere(db, "gameId = 77"));
    }
}
