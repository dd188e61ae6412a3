/*
 * Callbacks the game registers with GarbevanController. The controller, GarbevanCore and
 * DataSynchronizer invoke them, some posted to a looper and some called directly.
 */
package com.garbevan;

public interface GarbevanListener {
    void onUserUpdate();
    void onTwitterLinkChange();
    void onSessionLost();
    void onDeviceStateChange(boolean connected);
    void onSessionCreated(User user);
    void onSessionCreatedWithDataSynced();
    void onException(Exception exn);
    void onFailure(GarbevanError error);
    void onSwitchUser(User user);
    void onLogOut();
    void onLogIn();
    void onGameUpdateCatched(String marketURL);
}
