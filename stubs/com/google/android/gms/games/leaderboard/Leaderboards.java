/*
 * Stand-in for Google Play Games (not served here, and the game's server can't be reached): it
 * holds the player's scores in place of that server; a run or a test puts them in with putScore.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
	public static class LoadPlayerScoreResult {
		private final LeaderboardScore mScore;

		LoadPlayerScoreResult(LeaderboardScore score) {
			mScore = score;
		}

		/** Null when the player has no score on the board. */
		public LeaderboardScore getScore() {
			return mScore;
		}
	}

	private final Map<String, LeaderboardScore> mScores = new HashMap<String, LeaderboardScore>();

	public void putScore(String leaderboardId, String displayRank, String displayScore) {
		mScores.put(leaderboardId, new LeaderboardScore(displayRank, displayScore));
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		// Span and collection are ignored; Play Games keeps a separate score for each variant.
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(mScores.get(leaderboardId)));
	}
}
