/*
 * Callback for an achievement request: a server error, an exception, or a game's unlocked
 * achievements together with a position.
 */
package com.garbevan.ui;

import com.garbevan.Achievement;
import com.garbevan.GarbevanError;

import java.util.List;

public interface AchievementListener {
    void onFailure(GarbevanError error);
    void onException(Exception e);
    void onDidGetUnlockAchievements(String gameId, List<Achievement> unlockedAchievements, int position);
}
