/*
 * Keeps the push on/off choice in private shared preferences and keeps the current Parse
 * installation's channels in step with the followed teams. A channel name is the prefix plus the
 * team id, so team 42 gives Team_42. refreshChannels works out the difference between the wanted
 * and current channels and sends only the changes.
 */
package com.selvevio.hssn.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.selvevio.hssn.HSSN;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Push notifications through Parse: the user's on/off choice, kept across starts, and one
 * "Team_&lt;id&gt;" channel per followed team on the current installation.
 */
public final class ParseManager {

	private static final String PREFERENCES = "NotificationPreferences";
	private static final String PUSH_ENABLED = "push_notifications_enabled";
	private static final String CHANNEL_PREFIX = "Team_";

	private ParseManager() {
	}

	private static SharedPreferences preferences() {
		return HSSN.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean isPushNotificationEnabled() {
		// Returns false when nothing has been saved yet, so pushes start off.
		return preferences().getBoolean(PUSH_ENABLED, false);
	}

	public static void saveNotificationState(boolean enabled) {
		// commit writes synchronously, so the value is stored when this returns.
		preferences().edit().putBoolean(PUSH_ENABLED, enabled).commit();
	}

	/**
	 * Subscribes the channel of each followed team.
	 */
	public static void enablePushNotification(Set<Long> teamIds) {
		// Only adds channels; channels of teams no longer followed stay until refreshChannels or
		// disablePushNotification runs.
		for (Long teamId : teamIds) {
			subscribeChannel(CHANNEL_PREFIX + teamId);
		}
	}

	/**
	 * Unsubscribes every channel of the installation.
	 */
	public static void disablePushNotification() {
		// Removes every channel, not only Team_ ones. currentChannels gives a copy, so the loop
		// never walks the installation's own list.
		for (String channel : currentChannels()) {
			unsubscribeChannel(channel);
		}
	}

	public static void subscribeChannel(String channel) {
		// Runs in the background, so this returns before the installation's channel list changes.
		ParsePush.subscribeInBackground(channel);
	}

	public static void unsubscribeChannel(String channel) {
		ParsePush.unsubscribeInBackground(channel);
	}

	/**
	 * Makes the installation's channels those of the followed teams.
	 */
	public static void refreshChannels(Set<Long> teamIds) {
		List<String> wanted = new ArrayList<String>();
		for (Long teamId : teamIds) {
			wanted.add(CHANNEL_PREFIX + teamId);
		}
		// With teams {5, 9} and channels [Team_3, Team_5], Team_3 is unsubscribed and Team_9
		// subscribed; any other channel that is not wanted is removed too.
		List<String> current = currentChannels();
		for (String channel : current) {
			if (!wanted.contains(channel)) {
				unsubscribeChannel(channel);
			}
		}
		for (String channel : wanted) {
			if (!current.contains(channel)) {
				subscribeChannel(channel);
			}
		}
	}

	private static List<String> currentChannels() {
		List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		// An installation with no channel list yet gives an empty list.
		return channels == null ? new ArrayList<String>() : new ArrayList<String>(channels);
	}
}
