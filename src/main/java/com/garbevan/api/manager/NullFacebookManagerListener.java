/*
 * Wraps any ManagerListener and passes each Facebook callback on only when the wrapped listener
 * also implements FacebookManagerListener; otherwise the call is dropped. Failure, exception and
 * completion go through the base class.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

public class NullFacebookManagerListener extends NullManagerListener implements FacebookManagerListener {

    public NullFacebookManagerListener(ManagerListener delegate) {
        super(delegate);
    }

    private FacebookManagerListener facebookDelegate() {
        // Returns null both when no delegate is set and when the delegate lacks the Facebook
        // interface, since instanceof is false for null.
        return delegate instanceof FacebookManagerListener ? (FacebookManagerListener) delegate : null;
    }

    @Override
    public void onFacebookLoginSuccess() {
        // Each callback runs the instanceof test twice, once to check and once to call, against
        // the current delegate field.
        if (facebookDelegate() != null) facebookDelegate().onFacebookLoginSuccess();
    }

    @Override
    public void onFacebookLoginFailure(String errorMsg) {
        if (facebookDelegate() != null) facebookDelegate().onFacebookLoginFailure(errorMsg);
    }

    @Override
    public void onFacebookLoginCancel() {
        if (facebookDelegate() != null) facebookDelegate().onFacebookLoginCancel();
    }

    @Override
    public void onFacebookLinkSuccess(UserModel facebookLinkedUser) {
        if (facebookDelegate() != null) facebookDelegate().onFacebookLinkSuccess(facebookLinkedUser);
    }

    @Override
    public void onFacebookUnlinkSuccess() {
        if (facebookDelegate() != null) facebookDelegate().onFacebookUnlinkSuccess();
    }
}
