package com.miui.zeus.utils.concurrent;

import com.miui.zeus.logger.Logger;

/**
 * A Runnable whose failures are logged instead of ending the thread it runs on.
 */
public abstract class SafeRunnable implements Runnable {
    private final String mTag;
    private final String mMessage;

    public SafeRunnable(String tag, String message) {
        mTag = tag;
        mMessage = message;
    }

    protected abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable t) {
            Logger.error(mTag, mMessage, t);
        }
    }
}
