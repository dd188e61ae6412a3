/*
 * Holds one process-wide achievement list behind an eagerly created singleton. setAchievements
 * replaces the list reference, and getAchievements returns that same list object, not a copy.
 */
package com.garbevan.api.manager;

import com.garbevan.Achievement;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's master data from the session: its achievements.
 */
public class MasterManager {

    private static MasterManager mInstance = new MasterManager();
    private List<Achievement> mAchievements = new ArrayList<Achievement>();

    public static MasterManager getInstance() {
        return mInstance;
    }

    public List<Achievement> getAchievements() {
        return mAchievements;
    }

    public void setAchievements(List<Achievement> achievements) {
        mAchievements = achievements;
    }
}
