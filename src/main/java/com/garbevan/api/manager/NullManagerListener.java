package com.garbevan.api.manager;

import com.garbevan.GarbevanError;

/**
 * Base of the Null listeners: what a subclass does not override goes on to the delegate.
 */
public class NullManagerListener implements ManagerListener {

    protected ManagerListener delegate;

    public NullManagerListener() {
    }

    public NullManagerListener(ManagerListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onFailure(GarbevanError error) {
        if (delegate != null) delegate.onFailure(error);
    }

    @Override
    public void onException(Exception exn) {
        if (delegate != null) delegate.onException(exn);
    }

    @Override
    public void onComplete() {
        delegateOnComplete();
    }

    protected void delegateOnComplete() {
        if (delegate != null) delegate.onComplete();
    }
}
