/*
 * Runs one session from end to end: the activity, a battery broadcast, startup, login, a purchase,
 * entering the game and logout. It then prints the log lines sent to Unity and the SDK, followed
 * by the level and emulator readings.
 */
package com.solsavio;

import android.content.Intent;

import com.solsavio.jltx.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part, which can't be had here. It launches the app's UnityPlayerActivity,
 * calls NtModule as the game's scripts would, and prints what comes back to Unity and what the U8
 * stand-in was asked. Run it with: mvn -B test -Dtest=UnitySessionExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySessionExample {
    @Test
    public void run() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // the system's battery broadcast
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        NtModule.AppStartup("{\"ModuleType\":\"AT_U8\"}");
        NtModule.AuthLogin("{}");
        NtModule.BuyProduct(NtModuleTest.BUY);
        NtModule.GameEvent(NtModuleTest.role("EnterGame", "hero") + "0}");
        NtModule.AuthLogout("{}");
        // Login, payment and logout are posted to the main thread, so they run here, before the
        // log is printed.
        NtModuleTest.idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("UnitySendMessage") || item.tag.equals("U8SDK")) {
                System.out.println(item.tag + " <- " + item.msg);
            }
        }
        // The 80/100 broadcast gives 0.8 here.
        System.out.println("GetBatteryLevel() = " + NtModule.GetBatteryLevel());
        System.out.println("GetSignalLevel() = " + NtModule.GetSignalLevel());
        System.out.println("IsEmulator() = " + NtModule.IsEmulator());
    }
}
