/*
 * Session game data parsed from JSON: an optional version string and the game's achievement list.
 */
package com.garbevan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Game {

    private final String mVersion;
    private final List<Achievement> mAchievements;

    public Game(JSONObject json) throws JSONException {
        mVersion = json.optString("version", null);
        // getJSONArray throws if "achievements" is missing, so the constructor fails rather than
        // leaving the list null.
        mAchievements = Achievement.listFrom(json.getJSONArray("achievements"));
    }

    public String getVersion() {
        return mVersion;
    }

    public List<Achievement> getAchievements() {
        return mAchievements;
    }
}
