/*
 * Checks Sports, which loads the sports feed in the background and answers name, id and icon
 * lookups from the feed and, when asked, from the Sport table. loaded waits until the feed's five
 * sports are in, because every lookup here needs them.
 */
package com.selvevio.hssn.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selvevio.hssn.AppTestBase;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Sport;
import com.selvevio.hssn.db.Team;

import org.junit.Test;

/**
 * The sport lookups that the team rows, banners and team feed rest on.
 */
public class SportsTest extends AppTestBase {

    private static Sports loaded(boolean sportNameBeforeGender) throws InterruptedException {
        Sports sports = new Sports(ModelManager.SPORTS_URL, 60000L, sportNameBeforeGender);
        await("the sports feed", () -> sports.getLength() == 5);
        return sports;
    }

    @Test
    public void lookupsReadTheFeedThenTheSportTable() throws Exception {
        Sports sports = loaded(false);
        // The second argument decides whether a name missing from the feed is looked up in the
        // Sport table. A null id or an unknown id gives null, and an unknown name gives -1.
        assertEquals("Boys Basketball", sports.lookupSportNameById(2L, false));
        assertEquals(4L, sports.lookupSportIdByName("Boys Cross Country"));
        assertNull(sports.lookupSportNameById(null, true));
        assertNull(sports.lookupSportNameById(42L, true));
        assertEquals(-1L, sports.lookupSportIdByName("Curling"));

        Sport stored = new Sport();
        stored.setSportId(42L);
        stored.setName("Girls Lacrosse");
        stored.save(app().getWritableDatabase());
        // Sport 42 is only in the table: with false it stays null even after it is stored, with
        // true it is found, and the name-to-id lookup finds it without a flag.
        assertNull(sports.lookupSportNameById(42L, false));
        assertEquals("Girls Lacrosse", sports.lookupSportNameById(42L, true));
        assertEquals(42L, sports.lookupSportIdByName("Girls Lacrosse"));
    }

    @Test
    public void sportNameBeforeGenderReordersTheNames() throws Exception {
        Sports sports = loaded(true);
        // With the flag, "Boys Basketball" becomes "Basketball (Boys)" while "Football" stays
        // unchanged; ids keep their positions, so index 0 is still id 2.
        assertEquals("Basketball (Boys)", sports.getName(0));
        assertEquals("Football", sports.getName(2));
        assertEquals(2L, sports.getId(0));
    }

    private static Team team(Long sportId, String slug) {
        Team team = new Team();
        team.setSportId(sportId);
        team.setSportSlug(slug);
        return team;
    }

    @Test
    public void sportIconsFollowTheSportNameOrSlug() throws Exception {
        Sports sports = loaded(false);
        // The icon follows the sport id when one is set (1 is football, 4 is cross country) and
        // the slug otherwise. An unknown slug, a team with neither id nor slug, and a null team
        // all give -1.
        assertEquals(R.drawable.football_icon, sports.getResourceForSportTypePreviewImage(team(1L, null)));
        assertEquals(R.drawable.xc_icon, sports.getResourceForSportTypePreviewImage(team(4L, null)));
        assertEquals(R.drawable.girlsswimming_icon, sports.getResourceForSportTypePreviewImage(team(null, "girls-swimming")));
        assertEquals(R.drawable.fieldhockey_icon, sports.getResourceForSportTypePreviewImage(team(null, "field-hockey")));
        assertEquals(-1, sports.getResourceForSportTypePreviewImage(team(null, "curling")));
        assertEquals(-1, sports.getResourceForSportTypePreviewImage(team(null, null)));
        assertEquals(-1, sports.getResourceForSportTypePreviewImage(null));
    }
}
