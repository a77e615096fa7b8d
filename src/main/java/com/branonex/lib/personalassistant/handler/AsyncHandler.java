package com.branonex.lib.personalassistant.handler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work off the main thread. Every runnable posted here goes to the same single background
 * thread, so they run one at a time, in the order they were posted.
 */
public final class AsyncHandler {
    private static final HandlerThread mHandlerThread = new HandlerThread("AsyncHandler");
    private static final Handler mHandler;

    static {
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private AsyncHandler() {
    }

    public static void post(Runnable r) {
        mHandler.post(r);
    }
}
