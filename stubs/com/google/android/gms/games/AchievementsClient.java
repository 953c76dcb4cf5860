// Stand-in for Play Games' AchievementsClient (com.google.android.gms.games): one player's achievements, kept
// per process. The game's achievements, as its Play Console would define them, are told through TOTAL_STEPS
// (0: standard, unlocked at once; n: incremental, unlocked at n steps); other ids are unknown and ignored.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    /** Each achievement's total steps, 0 for a standard one. */
    public static final Map<String, Integer> TOTAL_STEPS = new ConcurrentHashMap<>();
    /** Per player, each achievement's steps done (an unlocked standard one counts 1). */
    public static final Map<String, Map<String, Integer>> STEPS = new ConcurrentHashMap<>();
    /** While set, loading fails with it (the Play Games server can't be reached). */
    public static Exception loadFailure;
    private final Map<String, Integer> mSteps;

    AchievementsClient(String player) {
        mSteps = STEPS.computeIfAbsent(player, p -> new ConcurrentHashMap<>());
    }

    /**
     * forceReload is ignored, since nothing is cached here; in Play Games it clears locally cached
     * data and fetches from the server.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (loadFailure != null) return Tasks.forException(loadFailure);
        List<Achievement> list = new ArrayList<>();
        TOTAL_STEPS.forEach((id, total) -> list.add(new Achievement(id, total, mSteps.getOrDefault(id, 0))));
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list)));
    }

    public void unlock(String id) {
        Integer total = TOTAL_STEPS.get(id);
        if (total != null) mSteps.put(id, Math.max(1, total));
    }

    public void increment(String id, int numSteps) {
        if (numSteps <= 0) throw new IllegalArgumentException("numSteps must be greater than 0: " + numSteps);
        Integer total = TOTAL_STEPS.get(id);
        if (total != null && total > 0) mSteps.put(id, Math.min(total, mSteps.getOrDefault(id, 0) + numSteps));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
