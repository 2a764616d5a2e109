/*
 * Fills a banner for a game that has not started yet. After the parent banner's setup it sets the
 * status label to the next-game text, sets the title from the game's display name, and sets
 * separate day-and-date and time labels from the scheduled time. If the game has no display name
 * or no scheduled time, those views keep whatever text they already had.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Game;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeAwayPreviewBanner extends HomeAwayBanner {

    private static final String TAG = "HomeAwayGameBanner" ;

    /**
     * The day format gives the full weekday name, then month and day; the time format gives a
     * 12-hour time with an AM/PM marker and no leading zero on the hour.
     */
    protected final SimpleDateFormat dateFormat = DateUtil.getSimpleDateFormat("EEEE MM/dd");
    protected final SimpleDateFormat timeFormat = DateUtil.getSimpleDateFormat("h:mma");

    public HomeAwayPreviewBanner(Context context) {
        super(context);
    }

    public HomeAwayPreviewBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeAwayPreviewBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void doInitializeWithGame(SQLiteDatabase db, Team team, final Game game, int gameCount) throws Exception {
        // The parent setup must run first, because the lines below overwrite labels inside the
        // banner's own view hierarchy.
        super.doInitializeWithGame(db, team, game, gameCount);

        TextView statusLabel = (TextView) findViewById(R.id.game_status_label);
        statusLabel.setText(R.string.next_game);

        String gameTitleStr = game.getDisplayName();
        if (gameTitleStr != null) {
            TextView gameTitleView = (TextView)findViewById(R.id.game_title) ;
            gameTitleView.setText(gameTitleStr);
        }

        Date  scheduleDate = game.getScheduledGameTime() ;
        // The day-and-date and time views are both set from the same scheduled instant, so they
        // always agree.
        if (scheduleDate != null) {
            TextView dayAndDateView = (TextView)findViewById(R.id.day_and_date) ;
            String  dayAndDate  = this.dateFormat.format(scheduleDate) ;
            dayAndDateView.setText(dayAndDate) ;

            TextView timeView = (TextView)findViewById(R.id.time) ;
            String timeStr = this.timeFormat.format(scheduleDate) ;
            timeView.setText(timeStr) ;
        }
    }
}
