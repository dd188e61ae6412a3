/*
 * Background work that GarbevanCore starts once a session exists. The thread launches the
 * achievement and item synchronisations, and each one calls onFinished once to count down a latch
 * of two. It blocks until both have done so, then logs the ones that failed and notifies the game
 * listener. The flag map is shared with callbacks that may run on other threads, which is why it
 * is a concurrent map.
 */
package com.garbevan.api.db;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Synchronizes each feature's data with the server after login.
 */
public class DataSynchronizer {

    /**
     * Runs "Achievements" and "Items", waits until both have finished, logs the failed ones, then
     * tells the controller's listener on the main looper.
     */
    public static class FeatureDataSynchronizationThread extends Thread {

        public interface SynchronizeListener {
            void onFinished();
        }

        final Map<String, Boolean> isSynchronizationFailed = new ConcurrentHashMap<String, Boolean>();

        @Override
        public void run() {
            // The count of 2 matches the two synchronisations started below; if either one never
            // calls onFinished, await blocks this thread for good.
            final CountDownLatch latch = new CountDownLatch(2);
            final SynchronizeListener listener = new SynchronizeListener() {
                @Override
                public void onFinished() {
                    latch.countDown();
                }
            };
            // Both keys are set to false first, so the log loop below sees each feature and a
            // callback only has to flip its own flag.
            isSynchronizationFailed.put("Achievements", false);
            isSynchronizationFailed.put("Items", false);
            LocalAchievementDB.getInstance().startSynchronizationWithServer(new LocalAchievementDB.syncServerListener() {
                @Override
                public void onSuccess() {
                    listener.onFinished();
                }

                @Override
                public void onFailure(GarbevanError error) {
                    isSynchronizationFailed.put("Achievements", true);
                    listener.onFinished();
                }

                @Override
                public void onException(Exception exn) {
                    // An exception is treated as a failure with no error object.
                    onFailure(null);
                }
            });
            ItemHistory.synchronizeWithServer(new ItemSynchronizationListener(this, listener));
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupted wait ends the thread without logging anything or telling the
                // listener.
                return;
            }
            for (Map.Entry<String, Boolean> entry : isSynchronizationFailed.entrySet()) {
                if (entry.getValue()) {
                    PNLog.w("Failed to synchronize " + entry.getKey() + ".");
                }
            }
            PNLog.i(LogFilter.DB, "Data synchronization finished.");
            // Posted to the main looper so the game listener runs on the main thread rather than
            // on this worker.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (GarbevanController.getInstance().getGarbevanListener() != null) {
                        GarbevanController.getInstance().getGarbevanListener().onSessionCreatedWithDataSynced();
                    }
                }
            });
        }
    }
}
