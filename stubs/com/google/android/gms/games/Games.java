/*
 * Stand-in for Google Play Games (not served here, and the game's server can't be reached): the
 * entry points that the activity uses.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
	public static final Leaderboards Leaderboards = new Leaderboards();
}
