/*
 * Handles game services: sign-in and sign-out, achievement progress from 0 to 100, leaderboard
 * scores and their screens, with achievement data returned as JSON text.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Social {
    void signIn(boolean force);

    void signOut();

    boolean isSignedIn();

    boolean shouldShowSignInButton();

    /** @param progress 0-100 */
    void reportProgress(String achievementId, double progress);

    void setPlayerScore(long score, String leaderboardId);

    void showAchievements();

    void showLeaderboard(String leaderboardId);

    /** @return the achievement's JSON text, "" for an unknown id */
    String getAchievementInfo(String achievementId);

    /** @return a JSON array text of all achievements */
    String getAllAchievements();
}
