/*
 * Session results: a created session with its user, game and splash list, a maintenance notice, or
 * a generated user key.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;
import com.garbevan.Splash;
import com.garbevan.User;

import java.util.List;

public interface SessionManagerListener extends ManagerListener {
    void onSessionCreated(String session, User user, Game game, List<Splash> splash);
    void onServerMaintenance();
    void onGeneratedUserKey(String encryptedUserkey);
}
