package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.models.UserModel;

import org.apache.http.message.BasicNameValuePair;

import java.util.List;

public class UserManager {

    /**
     * Sends the changed fields of the current user; on success the current user is the answer.
     */
    public void update(List<BasicNameValuePair> params, final UserManagerListener listener) {
        GarbevanController.getInstance().requestUser("/api/user/update", params, listener, new GarbevanController.UserRequestCallback() {
            @Override
            public void onUser(UserModel user) {
                listener.onUserUpdateSuccess(user);
            }
        });
    }
}
