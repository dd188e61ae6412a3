/*
 * Immutable achievement record parsed from a server JSON object. It has a copy constructor and a
 * helper that turns a JSON array into a list, and Game builds its achievement list through that
 * helper.
 */
package com.garbevan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Achievement {

    private final int mId;
    private final String mName;
    private final int mValue;
    private final String mIconUrl;

    /**
     * The opt getters never throw: a missing id or value becomes 0, a missing name becomes an
     * empty string, and a missing icon_url stays null.
     */
    public Achievement(JSONObject json) {
        mId = json.optInt("id");
        mName = json.optString("name");
        mValue = json.optInt("value");
        mIconUrl = json.optString("icon_url", null);
    }

    public Achievement(Achievement other) {
        mId = other.mId;
        mName = other.mName;
        mValue = other.mValue;
        mIconUrl = other.mIconUrl;
    }

    /**
     * Keeps the array order; an empty array gives an empty list, and an element that is not an
     * object throws JSONException.
     */
    public static List<Achievement> listFrom(JSONArray array) throws JSONException {
        List<Achievement> list = new ArrayList<Achievement>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Achievement(array.getJSONObject(i)));
        }
        return list;
    }

    public int getAchievementId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }

    public String getIconUrl() {
        return mIconUrl;
    }
}
