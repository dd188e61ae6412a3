/*
 * Unlocks achievements for a user, first in LocalAchievementDB and then on the server through an
 * AchievementUnlockTask, and answers unlock-state queries. Point totals come from matching the
 * local unlock IDs against MasterManager's achievement list and summing their values.
 * showUnlockNotification counts and announces only IDs not yet unlocked locally, so it returns 0
 * for IDs already written by unlock. Each announcement is built on a new thread, which loads the
 * icon and queues the notice in the controller's NotificationManager.
 */
package com.garbevan.api.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.db.LocalAchievementDB;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.AchievementUnlockTask;
import com.garbevan.api.tasks.AchievementUnlocksTask;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class AchievementManager {

    /**
     * The local write and point update happen before the login check. A guest, or a user with no
     * session, still gets the unlocks stored and the points updated, then receives a not-logged-in
     * failure and a null task. listener is called without a null check, so it must not be null on
     * that path.
     */
    public final AchievementUnlockTask unlock(
            User user,
            HTTPService httpService,
            List<Integer> achievementIds,
            AchievementManagerListener listener)
                    throws IllegalArgumentException {

        if (user == null) throw new IllegalArgumentException("Invalid parameter is found. (user)");
        if (httpService == null) throw new IllegalArgumentException("Invalid parameter is found. (httpService)");
        if (achievementIds == null || achievementIds.size() == 0) throw new IllegalArgumentException("Invalid paramter is found. (achievementIds)");

        AchievementUnlockTask task = null;

        // 開放されていない実績をローカルDBで開放する
        LocalAchievementDB.getInstance().unlockAchievements(achievementIds, user.getUserId());

        // Recomputed from the local table after the insert. For example, stored unlocks worth 10
        // and 25 set the point total to 35.
        user.setAchievementPoint(
                calculateSumOfUnlockedAchievementPoints(user)
                );

        // Either condition sends the not-logged-in error to the listener instead of starting a
        // request.
        if (user.isGuest() || achievementIds.size() == 0 || GarbevanCore.getInstance().getSessionID() == null) {
            listener.onFailure(GarbevanError.getNotLoggedInError());
        } else {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
            // All IDs are joined by StringUtil.join into the single "achievements" parameter.
            params.add(new BasicNameValuePair("achievements", StringUtil.join(achievementIds)));

            task =
                    (AchievementUnlockTask)new AchievementUnlockTask(httpService, listener).execute(params);
        }

        return task;
    }

    /**
     * ユーザーのアチーブメント解除状況を取得する
     * @param _user
     * @param httpService
     * @param fromGameId
     * @param listener
     * @return 実行したタスク。ログインしていない場合はnull
     */
    public final AchievementUnlocksTask unlocks(
            User _user,
            HTTPService httpService,
            String fromGameId,
            AchievementManagerListener listener) {

        // _user must not be null. The request always carries the session, and adds user and game
        // only when they are non-null. Without a login the listener, if any, gets a not-logged-in
        // error and null is returned.
        if(!_user.isGuest() && GarbevanCore.getInstance().hasActiveSession()) {
               AchievementUnlocksTask task =
                   new AchievementUnlocksTask(httpService, listener);
               List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
                data.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
                if(_user.getUsername() != null) {
                    data.add(new BasicNameValuePair("user", _user.getUsername()));
                }
               if(fromGameId != null) {
                   data.add(new BasicNameValuePair("game", fromGameId));
               }
               return (AchievementUnlocksTask) task.execute(data);
           } else {
               if(listener != null) {
                   listener.onFailure(GarbevanError.getNotLoggedInError());
               }
           }
           return null;
    }

    /**
     * 開放済みの実績を取得する
     */
    public static List<Achievement> getUnlockedAchievements(User user) {
        // The result follows the order of MasterManager's list, not the ID order. Local IDs
        // missing from that list are dropped. Each match is wrapped in a new Achievement built
        // from the master entry.
        List<Integer> unlockedAchievementIds = LocalAchievementDB.getInstance().getUnlockedAchievements(user.getUserId());
        List<Achievement> unlockedAchievements = new ArrayList<Achievement>(unlockedAchievementIds.size());

        List<Achievement> allAchievements = MasterManager.getInstance().getAchievements();
        for (Achievement achievement : allAchievements) {
            if (unlockedAchievementIds.contains(achievement.getAchievementId())) {
                unlockedAchievements.add(new Achievement(achievement));
            }
        }
        return unlockedAchievements;
    }

    /**
     * 開放済みの実績のポイントの合計を返す
     */
    public static int calculateSumOfUnlockedAchievementPoints(User _user) {
        // Example: unlocked achievements worth 10, 25 and 5 give 40. No unlocks give 0.
        int sumPoints = 0;
        List<Achievement> unlockedAchievements = getUnlockedAchievements(_user);
        for (Achievement a : unlockedAchievements) {
            sumPoints += a.getValue();
        }
        return sumPoints;
    }

    /**
     * A null controller or an empty list throws IllegalArgumentException. Only IDs known to
     * MasterManager and not yet unlocked locally are counted. Nothing is written here, so a
     * repeated ID counts twice: [4, 4] with value 10 returns 20.
     */
    public static int showUnlockNotification(GarbevanController garbevan, List<Integer> achievementIds) {

        if (garbevan == null) throw new IllegalArgumentException("Garbevan is null.");
        if (achievementIds.size() < 1) throw new IllegalArgumentException("achievementIds is empty.");

        int totalPointOfUnlockedAchievements = 0;
        int userId = garbevan.getCurrentUser().getUserId();

        HashMap<Integer, Achievement> allAchievements = new HashMap<Integer, Achievement>();
        // If two master entries share an ID, the later one replaces the earlier.
        for (Achievement achievement : MasterManager.getInstance().getAchievements()) {
            allAchievements.put(achievement.getAchievementId(), achievement);
        }

        for(int achievementId : achievementIds){
            if(allAchievements.containsKey(achievementId)
                    && !LocalAchievementDB.getInstance().isAchievementUnlocked(achievementId, userId)){
                if(garbevan.getConfig().shouldShowAchievementNotification()) {
                    showNotification(garbevan, allAchievements.get(achievementId));
                }
                // Points are added even when the config turns notifications off.
                totalPointOfUnlockedAchievements += allAchievements.get(achievementId).getValue();
            }
        }
        return totalPointOfUnlockedAchievements;
    }

    /**
     * 新しく開放したアチーブメントをユーザーに通知する。
     *
     * @param pnController
     * @param achieve
     */
    private static void showNotification(final GarbevanController pnController, final Achievement achieve) {

        // The work runs on a separate thread because getAchievementIcon may download the icon. Any
        // exception is only logged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    NotificationManager mgr = pnController.getNotificationManager();
                    Drawable icon = getAchievementIcon(pnController, achieve);
                    // The achievement name is the title, its value becomes the score label, and
                    // the detail text comes from the string resource. No click listener is set,
                    // and the format args are empty.
                    mgr.show(
                            icon,
                            achieve.getName(),
                            String.valueOf(achieve.getValue()),
                            pnController.getAppContext().getString(R.string.pn_achievement_unlock),
                            null,
                            new Object[0]);
                } catch (Exception e) {
                    // Internal error. Application should be continued.
                    PNLog.e(e);
                }
            }
        });

        thread.start();
    }

    public boolean isUnlockedAchievement(int achievementId) {
        // Negative IDs throw, while 0 is passed on to the lookup.
        if (achievementId < 0) {
            throw new IllegalArgumentException("Invalid achievement ID.");
        }
        return LocalAchievementDB.getInstance().isAchievementUnlocked(achievementId, GarbevanController.getInstance().getCurrentUser().getUserId());
    }


    public List<Integer> getLockedIDs(List<Integer> requestIDs) {
        return LocalAchievementDB.getInstance().getLockedIDs(requestIDs);
    }

    /**
     * A null list gives null. When IDs repeat, the later achievement wins.
     */
    private final static Map<Integer, Achievement> getMapFromList(List<Achievement> list) {
        if (list == null) {
            return null;
        }
        Map<Integer, Achievement> ret = new HashMap<Integer, Achievement>();
        for (Achievement achievement : list) {
            ret.put(achievement.getAchievementId(), achievement);
        }
        return ret;
    }

    /**
     * The URL is tried only when the network is up and the URL is set. A file named "missing.png"
     * is skipped. A null decode or any exception falls back to the bundled point icon.
     */
    static Drawable getAchievementIcon(GarbevanController garbevan, Achievement achievement) {
        if (garbevan.isConnectedToNetwork() && achievement.getIconUrl() != null) {
            try {
                URL url = new URL(achievement.getIconUrl());
                String fileName = new File(url.getPath()).getName();
                if(!fileName.equals("missing.png")){
                    InputStream in = url.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if(bitmap != null){
                        return new BitmapDrawable(bitmap);
                    }
                }
            }
            catch(Exception e) {
                PNLog.e(e);
            }
        }
        return garbevan.getAppContext().getResources().getDrawable(R.drawable.pn_achievement_point_icon);
    }
}
