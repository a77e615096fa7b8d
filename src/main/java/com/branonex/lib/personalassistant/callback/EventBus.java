/*
 * Wraps one static Otto bus behind static register, unregister and post calls. Posting from a
 * thread other than the main thread hands the event to a main-looper Handler, so subscribers get
 * events from this wrapper on the main thread.
 */
package com.branonex.lib.personalassistant.callback;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * OTTO event bus wrapper that always posts on the main thread
 */
public final class EventBus {
    private static final Bus BUS = new Bus();
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static void register(Object object) {
        try {
            BUS.register(object);
        } catch (IllegalArgumentException e) {
            // already registered, ignore
        }
    }

    public static void unregister(Object object) {
        try {
            BUS.unregister(object);
        } catch (IllegalArgumentException e) {
            // not registered, ignore
        }
    }

    public static void post(final Object event) {
        // On the main thread the event goes out at once; from any other thread it is queued, so
        // post returns before subscribers run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BUS.post(event);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BUS.post(event);
                }
            });
        }
    }
}
