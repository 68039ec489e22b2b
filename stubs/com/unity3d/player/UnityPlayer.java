package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player, which can't be had here: a plain view that the activity shows.
 * Creating it makes its activity the current one; a message to the game's scripts is logged under
 * the tag "UnitySendMessage" as object.method: message, where a run or a test reads it.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Unity delivers the message to the named GameObject's method, but this stub only logs it.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnitySendMessage", object + "." + method + ": " + message);
    }
}
