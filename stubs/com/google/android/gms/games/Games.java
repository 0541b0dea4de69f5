// Stand-in for Play Games: keeps achievement increments, unlocks and leaderboard scores in memory; its screens are plain Intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Games {

	/** The games API token the client builder takes. */
	public static final String API = "games";
	/** The games scope token the client builder takes. */
	public static final String SCOPE_GAMES = "games.scope";

	public static class Achievements {

		/** Sum of all steps sent per achievement id. */
		public static final Map<String, Integer> increments = new HashMap<String, Integer>();
		/** Achievement ids unlocked, in order. */
		public static final List<String> unlocked = new ArrayList<String>();

		public static void increment(GoogleApiClient client, String id, int steps) {
			Integer old = increments.get(id);
			// Only sums locally, unlike Play Games, which sends the steps to its servers.
			increments.put(id, (old == null ? 0 : old) + steps);
		}

		public static void unlock(GoogleApiClient client, String id) {
			unlocked.add(id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("stubs.games.SHOW_ACHIEVEMENTS");
		}
	}

	public static class Leaderboards {

		/** Last score submitted per leaderboard id. */
		public static final Map<String, Long> scores = new HashMap<String, Long>();

		public static void submitScore(GoogleApiClient client, String id, long score) {
			// Overwrites even a better earlier score, unlike Play Games, which keeps the player's
			// best.
			scores.put(id, score);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("stubs.games.SHOW_LEADERBOARDS");
		}
	}
}
