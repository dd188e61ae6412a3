/*
 * Base callbacks for manager requests: server error, thrown exception, completion.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

public interface ManagerListener {
    void onFailure(GarbevanError error);
    void onException(Exception exn);
    void onComplete();
}
