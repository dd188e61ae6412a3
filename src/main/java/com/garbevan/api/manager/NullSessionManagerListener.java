/*
 * Session-specific variant of the null listener. Session creation, maintenance and user-key
 * callbacks reach the delegate only if it is a SessionManagerListener and are ignored otherwise.
 * SessionManager subclasses it to reroute maintenance failures.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;
import com.garbevan.Splash;
import com.garbevan.User;

import java.util.List;

public class NullSessionManagerListener extends NullManagerListener implements SessionManagerListener {

    /**
     * Leaves the delegate null, so every callback becomes a no-op.
     */
    public NullSessionManagerListener() {
    }

    public NullSessionManagerListener(ManagerListener delegate) {
        super(delegate);
    }

    private SessionManagerListener sessionDelegate() {
        return delegate instanceof SessionManagerListener ? (SessionManagerListener) delegate : null;
    }

    @Override
    public void onSessionCreated(String session, User user, Game game, List<Splash> splash) {
        if (sessionDelegate() != null) sessionDelegate().onSessionCreated(session, user, game, splash);
    }

    @Override
    public void onServerMaintenance() {
        if (sessionDelegate() != null) sessionDelegate().onServerMaintenance();
    }

    @Override
    public void onGeneratedUserKey(String encryptedUserkey) {
        if (sessionDelegate() != null) sessionDelegate().onGeneratedUserKey(encryptedUserkey);
    }
}
