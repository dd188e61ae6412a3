/*
 * Relays the item sync outcome to the feature synchronization thread: every callback ends by
 * calling the listener's onFinished, and both failure paths first set the "Items" entry of the
 * thread's isSynchronizationFailed map to true.
 */
package com.garbevan.api.db;

import com.garbevan.GarbevanError;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

class ItemSynchronizationListener implements ItemHistory.syncServerListener {

    final DataSynchronizer.FeatureDataSynchronizationThread featureThread;
    private final DataSynchronizer.FeatureDataSynchronizationThread.SynchronizeListener listener;

    ItemSynchronizationListener(DataSynchronizer.FeatureDataSynchronizationThread _thread,
            DataSynchronizer.FeatureDataSynchronizationThread.SynchronizeListener _listener) {
        featureThread = _thread;
        listener = _listener;
    }

    @Override
    public void onSuccess() {
        PNLog.i(LogFilter.DB, "Success, synchronized data of item.");
        listener.onFinished();
    }

    @Override
    public void onFailure(GarbevanError error) {
        // The failure flag is written before onFinished, so it is already set when the listener is
        // told that item sync is over.
        featureThread.isSynchronizationFailed.put("Items", true);
        listener.onFinished();
    }

    @Override
    public void onException(Exception exn) {
        PNLog.w("Exception, synchronized data of item. " + (exn == null ? "Exception is null": exn.getMessage()));
        featureThread.isSynchronizationFailed.put("Items", true);
        listener.onFinished();
    }

}
