/*
 * Holds one achievement's identifiers and description, plus step counts that are filled in later
 * through the setters. The JSON constructor reads gameId and googleId as required keys and
 * description as optional. toJson writes only those three keys back, so the step fields and the
 * incremental flag never pass through JSON.
 */
package com.caltavia.ttplugins.social;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPAchievement {

    private static final String GOOGLE_ID_KEY = "googleId";
    private static final String DESCRIPTION_KEY = "description";
    private static final String GAME_ID_KEY = "gameId";

    /**
     * The step fields and the incremental flag start at 0 and false, so an achievement whose steps
     * were never set reads as non-incremental.
     */
    private int currentSteps;
    private boolean isIncremental;
    private String description;
    private String googleId;
    private String gameId;
    private int totalSteps;

    public TTPAchievement(String gameId, String googleId, String description) {
        this.gameId = gameId;
        this.googleId = googleId;
        this.description = description;
    }

    public TTPAchievement(JSONObject achievement) throws JSONException {
        // getString throws JSONException when gameId or googleId is absent, while a missing
        // description becomes an empty string.
        this(achievement.getString(GAME_ID_KEY),
                achievement.getString(GOOGLE_ID_KEY),
                achievement.optString(DESCRIPTION_KEY, ""));
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public String getDescription() {
        return description;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public boolean isIncremental() {
        return isIncremental;
    }

    public void setCurrentSteps(int currentSteps) {
        this.currentSteps = currentSteps;
    }

    public void setIncremental(boolean incremental) {
        isIncremental = incremental;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(DESCRIPTION_KEY, description);
        jsonObject.put(GOOGLE_ID_KEY, googleId);
        jsonObject.put(GAME_ID_KEY, gameId);
        return jsonObject;
    }
}
