/*
 * Forwards the achievement unlock callbacks to the delegate only when it is an
 * AchievementManagerListener, and drops them otherwise; the base class forwards the shared
 * callbacks.
 */
package com.garbevan.api.manager;

import com.garbevan.Achievement;

import java.util.List;

public class NullAchievementManagerListener extends NullManagerListener implements AchievementManagerListener {

    @Override
    public void onAchievementUnlockSuccess(List<Achievement> unlockAchievements) {
        // instanceof is false for a null delegate, so no separate null check is needed.
        if (delegate instanceof AchievementManagerListener) ((AchievementManagerListener) delegate).onAchievementUnlockSuccess(unlockAchievements);
    }

    @Override
    public void onAchievementUnlocksSuccess(List<Achievement> unlockedAchievements) {
        if (delegate instanceof AchievementManagerListener) ((AchievementManagerListener) delegate).onAchievementUnlocksSuccess(unlockedAchievements);
    }
}
