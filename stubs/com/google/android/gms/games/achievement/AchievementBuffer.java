// Stand-in for Play Games' AchievementBuffer (com.google.android.gms.games.achievement): the loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

/**
 * Has none of DataBuffer's get, getCount or release.
 */
public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return mAchievements.iterator();
    }
}
