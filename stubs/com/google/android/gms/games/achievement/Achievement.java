// Stand-in for Play Games' Achievement (com.google.android.gms.games.achievement): one achievement as loaded.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    private final String mId;
    private final int mTotalSteps;
    private final int mCurrentSteps;

    /** @param totalSteps 0 for a standard achievement */
    public Achievement(String id, int totalSteps, int currentSteps) {
        mId = id;
        mTotalSteps = totalSteps;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    /**
     * Type is inferred from totalSteps; Play Games takes it from the achievement's definition.
     */
    public int getType() {
        return mTotalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
