// Stand-in for Play Games' LeaderboardsClient (com.google.android.gms.games): one player's best score per
// leaderboard, kept per process; the leaderboard screens are plain Intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    /** Per player, each leaderboard's best score. */
    public static final Map<String, Map<String, Long>> SCORES = new ConcurrentHashMap<>();
    private final Map<String, Long> mScores;

    LeaderboardsClient(String player) {
        mScores = SCORES.computeIfAbsent(player, p -> new ConcurrentHashMap<>());
    }

    public void submitScore(String leaderboardId, long score) {
        // Always keeps the highest score, whereas Play Games keeps the lowest on a leaderboard
        // whose score order is smaller-is-better.
        mScores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }
}
