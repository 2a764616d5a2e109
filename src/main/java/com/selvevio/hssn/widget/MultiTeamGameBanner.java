/*
 * Shows a ranked table of team scores for events with many teams, along with the event's date,
 * title and team count. doInitializeWithGame drives it: it loads the box score and folds either
 * its period rows or its plain team scores into one TeamPeriodData per team id, kept in a map.
 * doShowTeamData then sorts these by ranking, trims them when rolled up, and inflates one table
 * row per team with separators between rows. The per-banner rolledUp flag is flipped by the
 * more/less button, and the background bitmap is sized from the table's height by a delayed
 * runnable that is posted again on each attach.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvevio.android.db.OneToManyCursor;
import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.BoxScore;
import com.selvevio.hssn.db.Game;
import com.selvevio.hssn.db.GameStatus;
import com.selvevio.hssn.db.Period;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.db.TeamScore;
import com.selvevio.hssn.graphics.ScoresRowImageHelper;
import com.selvevio.hssn.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Banner that displays scores for multi-team games (e.g. Derby, Crosscountry)
 */
public class MultiTeamGameBanner extends BaseGameBanner implements GameBanner {


    private static final String TAG = "MultiTeamGameBanner";

    /**
     * Full numeric date with a four-digit year, used only for the event date label.
     */
    private SimpleDateFormat dateFormat = DateUtil.getSimpleDateFormat("MM/dd/yyyy");
    /**
     * Starts rolled up, so a new banner lists at most three teams; it is read each time
     * doShowTeamData runs.
     */
    private boolean rolledUp = true;
    private static final int MY_TEAM_TEXT_COLOR = Color.parseColor("#fff4af");
    /**
     * Null until setBackgroundBitmap runs; kept so onAttachedToWindow can post the same work
     * again.
     */
    private Runnable createBackgroundBitmapRunnable;

    /**
     * @see android.view.View#View(android.content.Context)
     */
    public MultiTeamGameBanner(Context context) {
        super(context);
    }

    /**
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public MultiTeamGameBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiTeamGameBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public View asView() {
        return this;
    }

    protected void setBackgroundBitmap(final Context context, Game game) {
        // The table's height is read when the runnable runs, not when it is created. For a
        // 300-pixel table, the image is requested with a minimum height of 380 pixels.
        createBackgroundBitmapRunnable = new Runnable() {
            public void run() {
                TableLayout scoresTable = (TableLayout) findViewById(R.id.event_teams_table);

                // Make sure the background is big enough to show all the rows
                int minHeight = scoresTable.getHeight() + 80;

                // Set background image
                Bitmap bitmap = ScoresRowImageHelper.getEventBackgroundImage(context, minHeight);
                ImageView banner = (ImageView) MultiTeamGameBanner.this.findViewById(R.id.banner);
                banner.setImageBitmap(bitmap);
            }
        };

        // Posting with a one-millisecond delay moves the work to a later turn of the UI thread,
        // instead of running it during initialization.
        postDelayed(createBackgroundBitmapRunnable, 1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the background on every attach using the table's height at that moment; before
        // setBackgroundBitmap has run, nothing is posted.
        if (createBackgroundBitmapRunnable != null) {
            postDelayed(createBackgroundBitmapRunnable, 1);
        }
    }

    /**
     * Initialize this banner with a game.
     */
    protected void doInitializeWithGame(SQLiteDatabase db, Team team, final Game game, int gameCount) throws Exception {
        // Order here is parent setup, then header labels, then the score table, then the rollup
        // button, whose label and arrow show the current rolledUp value.
        super.doInitializeWithGame(db, team, game, gameCount);

        // Set game date
        this.setGameDate(game);

        // Set game title
        this.setGameTitle(game);

        // Set number of teams
        this.setNumberOfTeams(game, db);

        // Set team data
        addTeamScores(db, team, game);

        // Set more/less button
        Button rollupButton = (Button) this.findViewById(R.id.more_less_button);
        ImageView rollupButtonImage = (ImageView) this.findViewById(R.id.more_less_button_image);
        if (this.rolledUp) {
            rollupButton.setText(R.string.more);
            rollupButtonImage.setImageResource(R.drawable.roll_down);
        }
        else {
            rollupButton.setText(R.string.less);
            rollupButtonImage.setImageResource(R.drawable.roll_up);
        }
        rollupButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Only the flag changes here and the table is not rebuilt; the new state appears
                // the next time doShowTeamData runs.
                rolledUp = !rolledUp;
                HSSN.getInstance().getModelManager().notifyTeamObserversTeamUpdate(team);
            }
        });
    }

    protected void setStatusLabel(SQLiteDatabase db, Game game) {
        GameStatus status = game.getGameStatus();
        // Preview and postponed events show the next-game label; every other status uses the base
        // banner's label.
        if ((status == GameStatus.PREVIEW) || (status == GameStatus.POSTPONED)) {
            TextView statusLabel = (TextView) findViewById(R.id.game_status_label);
            statusLabel.setText(R.string.next_game);
        }
        else {
            super.setStatusLabel(db, game);
        }
    }

    /**
     * @param ourTeam The team being displayed by the App (e.g. Johnsonville Snapping Turtles)
     */
    private void addTeamScores(SQLiteDatabase db, Team ourTeam, Game game) throws Exception {
        GameStatus gameStatus = game.getGameStatus();
        // Before play starts, or when the event is postponed, the rank prefixes and all score
        // cells are left blank.
        boolean hideAllScores = gameStatus == GameStatus.PREVIEW || gameStatus == GameStatus.POSTPONED;
        BoxScore boxscore = game.getBoxScore();
        // The box score must be loaded before isPeriodBased is asked.
        boxscore.refreshIfLazy(db);
        if (boxscore.isPeriodBased()) {
            addTeamScoresFromPeriods(db, ourTeam, game, boxscore, hideAllScores);
        }
        else {
            addTeamScoresFromBoxScore(db, ourTeam, game, boxscore, hideAllScores);
        }
    }

    /**
     * Without periods, every team score goes into slot 0, so only the total column is filled.
     */
    private void addTeamScoresFromBoxScore(SQLiteDatabase db, Team ourTeam, Game game, BoxScore boxScore, boolean hideAllScores) throws Exception {
        boxScore.refreshIfLazy(db);
        HashMap<Long, TeamPeriodData> periodDataMap = new HashMap<Long, TeamPeriodData>();

        OneToManyCursor<TeamScore> teamScoreCursor = boxScore.getTeamScores();
        // Rewind the cursor before iterating
        teamScoreCursor.moveToPosition(-1);
        while (teamScoreCursor.moveToNext()) {
            TeamScore teamScore = teamScoreCursor.getActiveRecord();
            teamScore.refreshIfLazy(db);
            this.addTeamsScore(db, ourTeam, 0, periodDataMap, teamScore, hideAllScores);
        }

        this.doShowTeamData(periodDataMap);
    }

    private void addTeamScoresFromPeriods(SQLiteDatabase db, Team ourTeam, Game game, BoxScore boxScore, boolean hideAllScores) throws Exception {
        OneToManyCursor<Period> periodsCursor = boxScore.getPeriods();
        HashMap<Long, TeamPeriodData> periodDataMap = new HashMap<Long, TeamPeriodData>();
        // Walks from the last period back, so the last row gets index 0 (the total slot) and
        // earlier rows get 1, 2, and so on. Indexes stay within 0–4, so only the last five period
        // rows fit periodScores and earlier ones are left out, as in the head-to-head table.
        if (periodsCursor.getCount() > 0) {
            int count = 0;
            periodsCursor.moveToLast();
            addTeamScores(db, ourTeam, periodsCursor, periodDataMap, count, hideAllScores);
            while (count < 4 && periodsCursor.moveToPrevious()) {
                count++;
                addTeamScores(db, ourTeam, periodsCursor, periodDataMap, count, hideAllScores);
            }
        }
        // Runs even when there are no period rows; that case leaves the table empty.
        this.doShowTeamData(periodDataMap);
    }

    private void doShowTeamData(HashMap<Long, TeamPeriodData> periodDataMap) {
        Collection<TeamPeriodData> dataSet = periodDataMap.values();
        ArrayList<TeamPeriodData> orderedData = new ArrayList<TeamPeriodData>(dataSet);

        // Order via ranking
        Collections.sort(orderedData, new Comparator<TeamPeriodData>() {
            public int compare(TeamPeriodData first, TeamPeriodData second) {
                // Sorts ascending, so rank 1 comes first. A team never seen in slot 0 keeps
                // ranking 0 and sorts ahead of rank 1.
                return first.getRanking() - second.getRanking();
            }
        });

        // Populate the table
        TableLayout table = (TableLayout) this.findViewById(R.id.event_teams_table);
        // Clears rows from an earlier initialization, so building the table again does not append
        // duplicates.
        table.removeAllViews();
        Context context = this.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean showOnlyTotals=false;

        // if any team has long scores (more than 2 digits), then show only the totals
        int i=0;
        // Stops at the first team with a period score longer than two characters; one such team
        // blanks the period columns in every row.
        while ((i < orderedData.size()) && (!showOnlyTotals)){
            showOnlyTotals = orderedData.get(i).hasLongScores();
            i++;
        }

        // If rolled up, just show 3 teams (or more if our team is below the top 3)
        boolean useEllipsisRule = false;
        if (this.rolledUp) {
            ArrayList<TeamPeriodData> rolledUpData = new ArrayList<TeamPeriodData>();
            for(i=0; i < orderedData.size(); i++) {
                TeamPeriodData data = orderedData.get(i);
                if ((i < 3) || data.myTeam) {
                    rolledUpData.add(data);
                }
            }
            // If we filtered out a row, set a flag to use the elipses rule instead of the normal rule.
            if (rolledUpData.size() > 3) {
                // Example: with six teams and ours ranked fifth, the list holds ranks 1, 2, 3 and
                // ours; removing index 2 drops rank 3 and leaves 1, 2 and ours. When our team is
                // in the top three, the list stays at three and nothing is removed. Only one entry
                // can have myTeam set, so the list never exceeds four.
                rolledUpData.remove(2);  // Remove the 3rd actual team
                useEllipsisRule = true;
            }

            orderedData = rolledUpData;
        }

        i=0;
        while (i < orderedData.size()){
            TeamPeriodData data = orderedData.get(i);
            TableRow row = (TableRow) inflater.inflate(R.layout.multi_team_banner_row, table, false);
            data.populateRow(row, showOnlyTotals);
            table.addView(row);
            // Add a rule between rows
            if (i < orderedData.size() - 1) {
                int resourceId = R.layout.multi_team_banner_row_rule;
                if ((i == orderedData.size() - 2) && useEllipsisRule) {
                    resourceId = R.layout.multi_team_banner_row_elipsis_rule;
                }
                View separator = inflater.inflate(resourceId, table, false);
                table.addView(separator);
            }
            i++;
        }
    }

    /**
     * Add all team scores for the given period.
     *
     * @param ourTeam     The team being displayed by the calling activity (e.g. Johnsonville Snapping Turtles).
     * @param teamScores  A map of team scores to add to.
     * @param period      0 == total, counting back from the last period.
     * @param hideAllScores
     */
    private void addTeamScores(SQLiteDatabase db, Team ourTeam, OneToManyCursor<Period> periodsCursor, HashMap<Long, TeamPeriodData> teamScores, int period, boolean hideAllScores) throws Exception {
        Period thePeriod = periodsCursor.getActiveRecord();
        thePeriod.refreshIfLazy(db);
        OneToManyCursor<TeamScore> scoresCursor = thePeriod.getTeamScore();
        // Walks forward from the cursor's current position over this period's team scores, all
        // stored under the same slot.
        while (scoresCursor.moveToNext()) {
            TeamScore teamScore = scoresCursor.getActiveRecord();
            addTeamsScore(db, ourTeam, period, teamScores, teamScore, hideAllScores);
        }
    }

    /**
     * A team's entry is created the first time its id is seen, and its name, rank prefix and
     * myTeam flag come from that first score; later calls for the same id only fill more slots.
     * With scores shown, a rank-3 team is labelled "3. " followed by its name.
     */
    private void addTeamsScore(SQLiteDatabase db, Team ourTeam, int period, HashMap<Long, TeamPeriodData> teamScores, TeamScore teamScore, boolean hideAllScores) throws Exception {
        teamScore.refreshIfLazy(db);
        Team team = teamScore.getTeam();
        team.refreshIfLazy(db);

        Long teamId = team.getTeamId();
        TeamPeriodData teamPeriodData = teamScores.get(teamId);
        if (teamPeriodData == null) {
            teamPeriodData = new TeamPeriodData(hideAllScores);

            // Set the team name
            if (hideAllScores) {
                teamPeriodData.setTeamName(team.getTeamName());
            }
            else {
                teamPeriodData.setTeamName(teamScore.getRanking() + ". " + team.getTeamName());
            }

            // Check if this team is my team
            if (team.getTeamId().equals(ourTeam.getTeamId())) {
                teamPeriodData.setMyTeam(true);
            }
            teamScores.put(teamId, teamPeriodData);
        }

        // Ranking comes only from the slot-0 score, which is the last period row or, without
        // periods, the box-score entry.
        if (period == 0) {
            teamPeriodData.setRanking(teamScore.getRanking());
        }
        // The slot must be 0 to 4 to fit periodScores. The box-score path always passes 0, and the
        // period path stops at 4.
        teamPeriodData.setPeriodScore(teamScore.getScore(), period);
    }

    private void setGameDate(Game game) {
        TextView dateTextView = (TextView) this.findViewById(R.id.event_date);
        String eventDateString = null;
        Date eventDate = game.getScheduledGameTime();
        // The date label is hidden when the game has no scheduled time.
        if (eventDate != null) {
            eventDateString = dateFormat.format(eventDate);
        }
        if (eventDateString != null) {
            dateTextView.setVisibility(VISIBLE);
            dateTextView.setText(eventDateString);
        }
        else {
            dateTextView.setVisibility(GONE);
        }
    }

    private void setGameTitle(Game game) {
        TextView titleView = (TextView) findViewById(R.id.event_title);
        String displayName = game.getDisplayName();
        if (displayName != null) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(displayName);
        }
        else {
            titleView.setVisibility(GONE);
        }
    }

    private void setNumberOfTeams(Game game, SQLiteDatabase db) throws Exception {
        TextView numberOfTeamsView = (TextView) this.findViewById(R.id.event_number_of_teams);
        int numberOfTeams = game.numberOfTeams(db);
        // One team or none hides the label; twelve teams shows "12 Teams".
        if (numberOfTeams > 1) {
            numberOfTeamsView.setVisibility(VISIBLE);
            numberOfTeamsView.setText(numberOfTeams + " Teams");
        }
        else {
            numberOfTeamsView.setVisibility(GONE);
        }
    }

    private void setTeamName(SQLiteDatabase db, Team team, int textViewId) throws Exception {
        TextView view = (TextView) this.findViewById(textViewId);
        String label = null;
        if (team != null) {
            team.refreshIfLazy(db);
            label = team.getTeamName();
        }
        if (label != null) {
            view.setVisibility(VISIBLE);
            view.setText(label);
        }
    }

    /**
     * Model for one team's row. Slot 0 of periodScores holds the total, and slots 1 to 4 count
     * back from the last period row, so slot 1 is the row just before it.
     */
    private class TeamPeriodData {

        private String teamName = "";
        private boolean myTeam = false;
        private String[] periodScores = {"", "", "", "", ""};
        private int ranking = 0;
        private boolean hideAllScores = false;

        private TeamPeriodData(boolean hideAllScores) {
            this.hideAllScores = hideAllScores;
        }

        public void setTeamName(String teamName) {
            this.teamName = teamName;
        }

        public void setMyTeam(boolean myTeam) {
            this.myTeam = myTeam;
        }

        public void setPeriodScore(String periodScore, int period) {
            this.periodScores[period] = periodScore;
        }

        /**
         * Columns are filled from slot 4 down to slot 1. With rows P1, P2, P3, P4 and a total row,
         * the columns read P1 to P4. With only P1 and a total row, P1 lands in the fourth column
         * and the first three stay empty.
         */
        public void populateRow(TableRow tableRow, boolean showOnlyTotal) {
            TextView teamNameView = (TextView) tableRow.findViewById(R.id.team_name);
            TextView period1View = (TextView) tableRow.findViewById(R.id.score_period_1);
            TextView period2View = (TextView) tableRow.findViewById(R.id.score_period_2);
            TextView period3View = (TextView) tableRow.findViewById(R.id.score_period_3);
            TextView period4View = (TextView) tableRow.findViewById(R.id.score_period_4);
            TextView totalView = (TextView) tableRow.findViewById(R.id.score_total);

            // Set text color
            setTextColors(teamNameView, period1View, period2View, period3View, period4View, totalView);

            // Set data
            teamNameView.setText(teamName);
            // Period cells are blanked when any team has long scores or when scores are hidden;
            // the total still shows unless scores are hidden.
            if (showOnlyTotal || hideAllScores) {
                period1View.setText("");
                period2View.setText("");
                period3View.setText("");
                period4View.setText("");
            }
            else {
                period1View.setText(periodScores[4]);
                period2View.setText(periodScores[3]);
                period3View.setText(periodScores[2]);
                period4View.setText(periodScores[1]);

            }
            if (hideAllScores){
                totalView.setText("");
            }
            else {
                totalView.setText(periodScores[0]);
            }
        }

        /**
         * Set text colors if this is my team
         */
        private void setTextColors(TextView... textViews) {
            // Rows for other teams keep the text colour from the row layout.
            if (myTeam) {
                for (TextView textView : textViews) {
                    textView.setTextColor(MY_TEAM_TEXT_COLOR);
                }
            }
        }

        public void setRanking(int ranking) {
            this.ranking = ranking;
        }

        public int getRanking() {
            return this.ranking;
        }

        /**
         * return true if one of the period scores has more than 2 digits
         */
        public boolean hasLongScores(){
            // Slot 0, the total, is not checked, so a long total alone never switches to
            // totals-only mode; null entries count as short. For example, "105" in slot 2 gives
            // true.
            boolean result = false;
            int i = 1;
            while ((i < this.periodScores.length) && (!result)) {
                if ((this.periodScores[i] != null) && (this.periodScores[i].length() > 2)) {
                    result = true;
                } else {
                    result = false;
                }
                i++;
            }

            return result;
        }

    }

}
