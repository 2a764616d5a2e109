/*
 * Starts the splash screen with one team already saved as followed. It checks that the splash
 * hands over to My Teams after a delay and finishes itself. Meanwhile sports, the promo and the
 * followed-team state load from the test server, and each is awaited.
 */
package com.selvevio.hssn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.hssn.AppTestBase;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Promo;
import com.selvevio.hssn.db.Sport;
import com.selvevio.hssn.db.Team;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launcher's splash hands over to My Teams while the models load.
 */
public class LaunchTest extends AppTestBase {

    @Test
    public void splashOpensMyTeamsAndTheModelsLoad() throws Exception {
        SQLiteDatabase db = app().getWritableDatabase();
        Team followed = new Team();
        followed.setTeamId(105L);
        followed.setUserTeam(true);
        // The team is saved before the splash starts so that the loaded models can report it as
        // followed.
        followed.saveSilently(db);

        long started = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.page));
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found for the checks below.
        await("My Teams", () -> (next[0] = nextStarted()) != null);
        // The handover must take at least 900 ms, measured on the wall clock from before the
        // splash was built.
        assertTrue(System.currentTimeMillis() - started >= 900);
        assertEquals(MyTeamsActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Five sports with an id must be stored.
        await("the sports", () -> new Sport().countWhere(db, "sportId IS NOT NULL") == 5);
        await("the promo", () -> Promo.getAllEvent() != null);
        assertEquals("State playoffs this weekend", Promo.getAllEvent().getHeadline());
        assertTrue(models().isMyTeam(105L));
        assertTrue(server.getRequests().contains("/mapp/allschools/?aff=5"));
    }
}
