/*
 * Stand-in for Google Play Games (not served here): a player's place and score on one board.
 */
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
	private final String mDisplayRank;
	private final String mDisplayScore;

	public LeaderboardScore(String displayRank, String displayScore) {
		mDisplayRank = displayRank;
		mDisplayScore = displayScore;
	}

	public String getDisplayRank() {
		return mDisplayRank;
	}

	public String getDisplayScore() {
		return mDisplayScore;
	}
}
