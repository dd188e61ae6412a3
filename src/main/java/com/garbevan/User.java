/*
 * Thin wrapper over a UserModel that exposes its id, name, game id and guest flag;
 * GarbevanController keeps the current one.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.UserModel;

public class User {

    private final UserModel mModel;

    /**
     * A guest with id 0, the current user until login.
     */
    public User() {
        this(new UserModel());
    }

    public User(UserModel model) {
        mModel = model;
    }

    public int getUserId() {
        return mModel.id;
    }

    public String getStringUserId() {
        // This text form is the key for saved user keys and for the user_id column of the local
        // tables.
        return String.valueOf(mModel.id);
    }

    public String getUsername() {
        return mModel.username;
    }

    public String getGameId() {
        return mModel.gameId;
    }

    public boolean isGuest() {
        return mModel.guest;
    }

    public void setAchievementPoint(int point) {
        // Writes into the wrapped model, so every holder of the same UserModel sees the new value.
        mModel.achievementPoint = point;
    }

    @Override
    public String toString() {
        return "User(" + mModel + ", achievementPoint=" + mModel.achievementPoint + ")";
    }
}
