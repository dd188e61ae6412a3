/*
 * Results of a web UI update, delivered on the main looper, plus progress for each phase.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

public interface WebUiResourceUpdateManagerListener {
    void onSuccess();

    void onFailed(GarbevanError error);

    void onException(Exception e);

    void onProgressChanged(int phase, int progress, int max);
}
