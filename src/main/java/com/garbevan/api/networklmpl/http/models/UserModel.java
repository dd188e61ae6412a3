/*
 * Parses a server user object leniently: a missing id or achievement_point becomes 0, a missing
 * username or game_id becomes null, and guest defaults to true both when parsing and with the
 * empty constructor.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONObject;

/**
 * A user as the server sends it.
 */
public class UserModel {

    public int id;
    public String username;
    public String gameId;
    public boolean guest = true;
    public int achievementPoint;

    public UserModel() {
    }

    public UserModel(JSONObject json) {
        id = json.optInt("id");
        username = json.optString("username", null);
        gameId = json.optString("game_id", null);
        guest = json.optBoolean("guest", true);
        achievementPoint = json.optInt("achievement_point");
    }

    @Override
    public String toString() {
        return "UserModel(id=" + id + ", username=" + username + ", gameId=" + gameId + ", guest=" + guest + ")";
    }
}
