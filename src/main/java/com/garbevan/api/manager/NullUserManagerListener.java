/*
 * Passes onUserUpdateSuccess to the delegate only when it implements UserManagerListener; other
 * callbacks follow the base class's null-checked forwarding.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

public class NullUserManagerListener extends NullManagerListener implements UserManagerListener {

    public NullUserManagerListener(ManagerListener delegate) {
        super(delegate);
    }

    @Override
    public void onUserUpdateSuccess(UserModel user) {
        if (delegate instanceof UserManagerListener) ((UserManagerListener) delegate).onUserUpdateSuccess(user);
    }
}
