/*
 * Holds the sports feed as parallel id and name arrays and answers lookups in both directions,
 * falling back to Sport rows when the feed lacks an entry. Names can be rewritten while the feed
 * is read so that the sport comes before the gender. An icon is chosen by normalizing the team's
 * sport name, or else its slug, and testing it against an ordered list of name parts.
 */
package com.selvevio.hssn.model;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Sport;
import com.selvevio.hssn.db.Team;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sports feed as name/ID pairs, with lookups between sport names, ids and the bundled sport
 * icons. While the feed is still loading, lookups read the Sport table that Sport.updateSports
 * fills.
 */
public class Sports extends NameIdPairModel {

	private static final String TAG = "Sports";

	/**
	 * Only these leading words are moved, and each must be followed by a space.
	 */
	private static final String[] GENDERS = { "Boys", "Girls", "Coed" };

	/**
	 * Icon name parts, most specific first, and their icons.
	 */
	private static final Object[][] ICONS = {
		{ "boysswimming", R.drawable.boysswimming_icon }, { "girlsswimming", R.drawable.girlsswimming_icon },
		{ "swimming", R.drawable.swimming_coed_icon }, { "crosscountry", R.drawable.xc_icon },
		{ "fieldhockey", R.drawable.fieldhockey_icon }, { "wintertrack", R.drawable.wintertrack_icon },
		{ "indoortrack", R.drawable.wintertrack_icon }, { "waterpolo", R.drawable.waterpolo_icon },
		{ "baseball", R.drawable.baseball_icon }, { "basketball", R.drawable.basketball_icon },
		{ "bowling", R.drawable.bowling_icon }, { "cheer", R.drawable.cheerleading_icon },
		{ "dance", R.drawable.dance_icon }, { "equestrian", R.drawable.equestrian_icon },
		{ "fencing", R.drawable.fencing_icon }, { "football", R.drawable.football_icon },
		{ "golf", R.drawable.golf_icon }, { "gymnastics", R.drawable.gymnastics_icon },
		{ "handball", R.drawable.handball_icon }, { "hockey", R.drawable.hockey_icon },
		{ "lacrosse", R.drawable.lacrosse_icon }, { "rowing", R.drawable.rowing_icon },
		{ "crew", R.drawable.rowing_icon }, { "rugby", R.drawable.rugby_icon },
		{ "skiing", R.drawable.skiing_icon }, { "soccer", R.drawable.soccer_icon },
		{ "softball", R.drawable.softball_icon }, { "tennis", R.drawable.tennis_icon },
		{ "track", R.drawable.track_icon }, { "volleyball", R.drawable.volleyball_icon },
		{ "wrestling", R.drawable.wrestling_icon }, { "xc", R.drawable.xc_icon } };

	/**
	 * Off unless the three-argument constructor turns it on.
	 */
	private boolean sportNameBeforeGender = false;

	public Sports(String url, long maxCacheAge) {
		super(url, maxCacheAge);
	}

	/**
	 * @param sportNameBeforeGender list "Boys Soccer" as "Soccer (Boys)", so the sports sort by sport
	 */
	public Sports(String url, long maxCacheAge, boolean sportNameBeforeGender) {
		// The flag is set before initialize, so it already holds when initialize runs.
		this.sportNameBeforeGender = sportNameBeforeGender;
		initialize(url, maxCacheAge);
	}

	@Override
	protected JSONArray getNameIdPairArray(JSONObject root) throws JSONException {
		// getJSONArray throws JSONException when the root has no "sports" array.
		return root.getJSONArray("sports");
	}

	@Override
	protected String getNameFromNameIdPair(JSONArray array) throws JSONException {
		String name = super.getNameFromNameIdPair(array);
		if (sportNameBeforeGender) {
			for (String gender : GENDERS) {
				// "Girls Soccer" becomes "Soccer (Girls)"; "Coed" on its own, or "Boys" without a
				// following space, is left as it is.
				if (name.startsWith(gender + " ")) {
					return name.substring(gender.length() + 1) + " (" + gender + ")";
				}
			}
		}
		return name;
	}

	/**
	 * @param useSportTable read the Sport table when the feed has not given the id (yet)
	 * @return the sport's name, or null for a null or unknown id
	 */
	public String lookupSportNameById(Long sportId, boolean useSportTable) {
		if (sportId == null) {
			return null;
		}
		// The feed's arrays are searched first, and a hit returns the name at the same index.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == sportId) {
				return names[i];
			}
		}
		if (useSportTable) {
			// A probe record with only sportId set, matched on that column alone.
			Sport sport = new Sport();
			sport.setSportId(sportId);
			List<Sport> sports = selectSports(sport, "sportId");
			if (!sports.isEmpty()) {
				return sports.get(0).getName();
			}
		}
		return null;
	}

	/**
	 * @return the id of the sport of that name, from the feed or else the Sport table, or -1
	 */
	public long lookupSportIdByName(String sportName) {
		for (int i = 0; i < names.length; i++) {
			// The comparison is exact and case-sensitive, so a name must be spelled as the feed
			// array holds it.
			if (names[i].equals(sportName)) {
				return ids[i];
			}
		}
		Sport sport = new Sport();
		sport.setName(sportName);
		List<Sport> sports = selectSports(sport, "name");
		// Returns -1 when neither the feed nor the table knows the name, or when reading the table
		// failed.
		return sports.isEmpty() ? -1 : sports.get(0).getSportId();
	}

	/**
	 * Any failure, including opening the database, is logged and turned into an empty list, so
	 * callers see a miss rather than an exception.
	 */
	private static List<Sport> selectSports(Sport example, String column) {
		try {
			SQLiteDatabase db = HSSN.getInstance().getWritableDatabase();
			return example.selectAllOnColumns(db, column);
		} catch (Exception e) {
			Log.w(TAG, "Failed to read the sports table.", e);
			return Collections.emptyList();
		}
	}

	/**
	 * @return the bundled icon for the team's sport, or -1 for none or a null team
	 */
	public int getResourceForSportTypePreviewImage(Team team) {
		if (team == null) {
			return -1;
		}
		// The sport name from the feed or table is preferred; the team's slug is used only when
		// that gives null.
		String name = lookupSportNameById(team.getSportId(), true);
		if (name == null) {
			name = team.getSportSlug();
		}
		if (name == null) {
			return -1;
		}
		// Lowercased with everything but a to z removed, so "Girls Field Hockey" gives
		// "girlsfieldhockey", which meets "fieldhockey" before "hockey" in ICONS.
		String key = name.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
		for (Object[] icon : ICONS) {
			// The first part contained in the key wins, which is why longer, more specific parts
			// come first.
			if (key.contains((String) icon[0])) {
				return (Integer) icon[1];
			}
		}
		return -1;
	}
}
