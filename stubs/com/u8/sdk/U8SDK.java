/*
 * getInstance always returns the same object, and runOnMainThread just queues the task.
 */
package com.u8.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the U8 channel SDK, which can't be had here. The channel comes from the system
 * property "u8.channel" (0 when unset); work is really posted to the main thread.
 */
public class U8SDK {
    private static final U8SDK instance = new U8SDK();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static U8SDK getInstance() {
        return instance;
    }

    public int getCurrChannel() {
        return Integer.getInteger("u8.channel", 0);
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
