/*
 * Keeps, per user, the IDs of unlocked achievements in the SQLCipher table "unlocked_achievements"
 * and reconciles them with the server. Every read or write is wrapped in a LocalDB.Command passed
 * to LocalDB.getInstance().post. The read methods fill a holder inside the command and return it
 * after post, so they return real data only if post has run the command by then. Server sync first
 * moves unlocks stored under user ID 0 to the current user. It then copies the server's unlocked
 * IDs into the table, sends the server any local IDs it lacks, and reports the result through
 * syncServerListener.
 */
package com.garbevan.api.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.NullAchievementManagerListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.AchievementListener;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * アプリ内に保存されるSQLiteDatabaseのデータ（ユーザーデータ）を管理するクラス
 *
 */
public class LocalAchievementDB {

    /**
     * Rows hold id (the achievement ID), user_id, retry_reason_code and retry_count. The delete in
     * changeUnlockOwner spells this name out, so renaming the table means changing both places.
     */
    private static final String TABLENAME = "unlocked_achievements";
    private static LocalAchievementDB mInstance;

    static {
        // インスタンスの生成をgetInstance()の前にしないと同時アクセスされた時に困る！
        mInstance = new LocalAchievementDB();
    }

    public static LocalAchievementDB getInstance() {
        return mInstance;
    }

    /**
     * 指定されたIDの実績が開放済みならtrue
     *
     * @param achievementId - 確認したい実績のID
     * @param userId - ユーザーID
     * @return boolean - 実績の状況
     */
    public synchronized boolean isAchievementUnlocked(final int achievementId, final int userId) {
        // A one-element array lets the anonymous command set the result. It stays false when the
        // query finds no row or throws.
        final boolean[] result = new boolean[1];
        LocalDB.getInstance().post(new LocalDB.Command() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = null;
                try {
                    // Both values are bound as strings; for example, achievement 5 and user 12
                    // give selection args {"5", "12"}.
                    c = db.query(TABLENAME, new String[] {"id"}, "id = ? and user_id = ?",
                            new String[]{String.valueOf(achievementId), String.valueOf(userId)}, null, null, null);

                    // Any matching row counts as unlocked, so duplicate rows for the same pair
                    // still give true.
                    if(c.moveToFirst()){
                        result[0] = true;
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    if(c != null && !c.isClosed()){
                        c.close();
                        c = null;
                    }
                }
            }
        });
        return result[0];
    }

    /**
     * 指定されたユーザーが開放済みの実績IDのリストを返す
     *
     * @param userId - ユーザーID
     * @return ArrayList<Integer> - 開放済みの実績IDのリスト
     */
    public synchronized ArrayList<Integer> getUnlockedAchievements(final int userId) {
        // Filled inside the command. If the query throws partway, whatever was read so far,
        // possibly nothing, is returned.
        final ArrayList<Integer> unlockAchievementIds = new ArrayList<Integer>();
        LocalDB.getInstance().post(new LocalDB.Command() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = null;
                try {
                    // Ordered by id, so the list comes back ascending. A user with no rows gives
                    // an empty list.
                    c = db.query(
                            TABLENAME,
                            new String[] {"id"},
                            "user_id = ?",
                            new String[]{String.valueOf(userId)},
                            null,
                            null,
                            "id");

                    while(c.moveToNext()){
                        unlockAchievementIds.add(c.getInt(0));
                    }
                    // Returning inside try still runs the finally block, so the cursor is closed
                    // on this path too.
                    return;

                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    if(c != null && !c.isClosed()){
                        c.close();
                        c = null;
                    }
                }
            }
        });
        return unlockAchievementIds;
    }

    /**
     * Copies each unlock of oldUserId to newUserId unless it is already there, then deletes every
     * row of oldUserId. Equal IDs are rejected because the delete would then wipe the unlocks just
     * kept. Example: user 0 has {3, 7} and user 12 has {7}; only 3 is inserted for 12, then both
     * rows of user 0 are removed.
     */
    public void changeUnlockOwner(final int oldUserId, final int newUserId) throws IllegalArgumentException {

        if(oldUserId == newUserId){
            throw new IllegalArgumentException();
        }

        ArrayList<Integer> achievementIds = getUnlockedAchievements(oldUserId);
        for(Integer achievementId : achievementIds){
            if(!isAchievementUnlocked(achievementId, newUserId)){
                // unlockAchievement skips IDs of 0 or less, so such rows of oldUserId are not
                // copied and are still deleted below.
                unlockAchievement(achievementId, newUserId);
            }
        }

        LocalDB.getInstance().post(new LocalDB.Command() {
            @Override
            public void execute(SQLiteDatabase db) {
                // If the delete throws, setTransactionSuccessful is skipped, endTransaction rolls
                // back, and the old rows remain.
                db.beginTransaction();
                try {
                    SQLiteStatement sql = db.compileStatement("delete from unlocked_achievements WHERE user_id = ?");
                    sql.bindLong(1, oldUserId);
                    sql.execute();
                    sql.close();
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * A null list is rejected and an empty one does nothing. Each ID goes through
     * unlockAchievement, so IDs of 0 or less and IDs already stored are skipped.
     */
    public void unlockAchievements(List<Integer> achievementIds, int userId)
            throws IllegalArgumentException {

        if (achievementIds == null) {
            throw new IllegalArgumentException(
                    "Invalid parameter is found. (achievementIds)");
        }

        for (int achievementId : achievementIds) {
            unlockAchievement(achievementId, userId);
        }
    }

    /**
     * 指定されたIDの実績を開放する
     *
     * @param achievementId - 開放する実績のID
     * @param userId - ユーザーID
     */
    public void unlockAchievement(final int achievementId, final int userId) {
        // The existence check runs as its own posted command before the insert is posted.
        // Non-positive IDs are never stored.
        if(achievementId > 0 && !isAchievementUnlocked(achievementId, userId)){
            LocalDB.getInstance().post(new LocalDB.Command() {
                @Override
                public void execute(SQLiteDatabase db) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", achievementId);
                    // New rows start with both retry fields at 0.
                    cv.put("retry_reason_code", 0);
                    cv.put("retry_count", 0);
                    cv.put("user_id", userId);
                    db.insert(TABLENAME, null, cv);
                }
            });
        }
    }

    /**
     * Android版DBに保存されているアチーブメントIDとpankiaサーバーに保存されている
     * アチーブメントIDの同期を取る。サーバーで開放しているアチーブメントをローカルに反映させ、
     * サーバーに未送信のアチーブメントをサーバーへ送る
     *
     */
    public void startSynchronizationWithServer(final syncServerListener _listener) {

        // Read once; the callbacks below write server unlocks under this ID.
        final int userId = GarbevanController.getInstance().getCurrentUser().getUserId();

        // ユーザーID 0 で開放された実績を現在のユーザーに移す
        try {
            // When the current user's ID is 0, changeUnlockOwner throws. The exception is printed
            // and sync carries on with the server step.
            changeUnlockOwner(0, userId);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        String gameId = GarbevanController.getInstance().getCurrentUser().getGameId();

        GarbevanController.getInstance().getUnlockedAchievements(gameId,
                new AchievementListener() {

            @Override
            public void onFailure(GarbevanError error) {
                PNLog.e("call onFailure : " + error.message);
                _listener.onFailure(error);
            }

            @Override
            public void onException(Exception e) {
                PNLog.e(e);
                _listener.onException(e);
            }

            @Override
            public void onDidGetUnlockAchievements(String gameId,
                    List<Achievement> unlockedIDsOnServer, int position) {

                // Each server ID is also written locally for userId. unlockAchievement skips those
                // already stored.
                ArrayList<Integer> serverUnlockedIDs = new ArrayList<Integer>();
                for (Achievement achievement : unlockedIDsOnServer) {
                    serverUnlockedIDs.add(achievement.getAchievementId());
                    getInstance().unlockAchievement(achievement.getAchievementId(), userId);
                }

                // Runs after the server IDs were written locally, so the local list already
                // includes them when the two lists are compared.
                final List<Integer> unsentIDs = getUnsentIDs(serverUnlockedIDs);
                PNLog.d(LogFilter.DB, "Synchronizing. Server Unlocked : " + serverUnlockedIDs.toString());
                PNLog.d(LogFilter.DB, "Synchronizing. Unsent IDs      : " + unsentIDs);

                // manager.unlock throws on an empty list, so this check keeps that call to the
                // non-empty case. An empty difference is reported as success right away.
                if(unsentIDs.size() > 0) {
                    final GarbevanController pnController = GarbevanController.getInstance();
                    AchievementManager manager = pnController.getAchievementManager();
                    // manager.unlock also writes the IDs locally again and, for a guest or a
                    // missing session, answers through onFailure, which is passed on to _listener.
                    manager.unlock(
                            pnController.getCurrentUser(),
                            pnController.getHttpService(),
                            unsentIDs,
                            new NullAchievementManagerListener() {
                                @Override
                                public void onAchievementUnlockSuccess(List<Achievement> unlockAchievements) {
                                    _listener.onSuccess();
                                }
                                @Override
                                public void onFailure(GarbevanError error) {
                                    _listener.onFailure(error);
                                }
                                @Override
                                public void onException(Exception e) {
                                    _listener.onException(e);
                                }
                            });
                } else {
                    _listener.onSuccess();
                }
            }
        }, 1);
    }

    /**
     * Looks up the current user's ID again instead of using the ID captured in
     * startSynchronizationWithServer. It passes the local list first and the server list second to
     * MiscUtil.getDifferenceAsList.
     */
    private List<Integer> getUnsentIDs(List<Integer> unlockedIDsOnServer) {
        List<Integer> unlockedIDsOnLocal = getUnlockedAchievements(GarbevanController.getInstance().getCurrentUser().getUserId());
        List<Integer> unsentIDs = MiscUtil.getDifferenceAsList(unlockedIDsOnLocal, unlockedIDsOnServer);
        return unsentIDs;
    }

    /**
     * Passes requestIDs first and the current user's local unlocks second to
     * MiscUtil.getDifferenceAsList.
     */
    public List<Integer> getLockedIDs(List<Integer> requestIDs) {
        List<Integer> unlockedIDsOnLocal = getUnlockedAchievements(GarbevanController.getInstance().getCurrentUser().getUserId());
        List<Integer> lockedIDs = MiscUtil.getDifferenceAsList(requestIDs, unlockedIDsOnLocal);
        return lockedIDs;
    }

    /**
     * In startSynchronizationWithServer, each path ends in exactly one of these calls, either
     * directly or through the achievement manager's listener.
     */
    public interface syncServerListener {
        public void onSuccess();
        public void onFailure(GarbevanError error);
        public void onException(Exception exn);
    }
}
