/*
 * Holds a leaderboard's game ID, Google ID and description with no setters, built directly or from
 * a config JSON object. toJson writes the same three keys that the JSON constructor reads, so its
 * output can be parsed back into an equal entry.
 */
package com.caltavia.ttplugins.social;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPLeaderboard {

    private static final String GOOGLE_ID_KEY = "googleId";
    private static final String DESCRIPTION_KEY = "description";
    private static final String GAME_ID_KEY = "gameId";

    private String description;
    private String googleId;
    private String gameId;

    public TTPLeaderboard(String gameId, String googleId, String description) {
        this.gameId = gameId;
        this.googleId = googleId;
        this.description = description;
    }

    public TTPLeaderboard(JSONObject leaderboard) throws JSONException {
        // A missing gameId or googleId makes getString throw JSONException, and a missing
        // description falls back to an empty string.
        this(leaderboard.getString(GAME_ID_KEY),
                leaderboard.getString(GOOGLE_ID_KEY),
                leaderboard.optString(DESCRIPTION_KEY, ""));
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

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(DESCRIPTION_KEY, description);
        jsonObject.put(GOOGLE_ID_KEY, googleId);
        jsonObject.put(GAME_ID_KEY, gameId);
        return jsonObject;
    }
}
