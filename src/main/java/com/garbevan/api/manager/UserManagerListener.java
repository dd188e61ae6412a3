/*
 * Adds a single callback that carries the updated user from the server.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

public interface UserManagerListener extends ManagerListener {
    void onUserUpdateSuccess(UserModel user);
}
