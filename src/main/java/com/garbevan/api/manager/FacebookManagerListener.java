/*
 * Callbacks for Facebook login, linking and unlinking, on top of the shared failure, exception and
 * completion callbacks.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

public interface FacebookManagerListener extends ManagerListener {
    void onFacebookLoginSuccess();
    void onFacebookLoginFailure(String errorMsg);
    void onFacebookLoginCancel();
    void onFacebookLinkSuccess(UserModel facebookLinkedUser);
    void onFacebookUnlinkSuccess();
}
