/*
 * Success callbacks that take a list of achievements, added to ManagerListener's failure,
 * exception and completion callbacks.
 */
package com.garbevan.api.manager;

import com.garbevan.Achievement;

import java.util.List;

public interface AchievementManagerListener extends ManagerListener {
    void onAchievementUnlockSuccess(List<Achievement> unlockAchievements);
    void onAchievementUnlocksSuccess(List<Achievement> unlockedAchievements);
}
