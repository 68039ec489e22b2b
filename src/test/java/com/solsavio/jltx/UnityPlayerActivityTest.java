/*
 * Checks the activity's own wiring. Broadcast and telephony callbacks turn into the levels
 * NtModule reports, a photo pick becomes a cached copy whose path goes to Unity, and a denied
 * permission leads to a follow-up dialog. It reuses logs and idle from NtModuleTest, with a fresh
 * activity and an empty log for each test.
 */
package com.solsavio.jltx;

import static com.solsavio.NtModuleTest.idle;
import static com.solsavio.NtModuleTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solsavio.NtModule;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

/** The jobs that run through the activity itself: levels, photo picking and permission answers. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowLog.clear();
    }

    @Test
    public void batteryBroadcastSetsTheBatteryLevel() {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60));
        idle();
        // 30 out of 60 gives 0.5 once idle has delivered the broadcast.
        assertEquals(0.5f, NtModule.GetBatteryLevel(), 0f);
    }

    @Test
    public void wifiAndMobileSignalChangesSetTheSignalLevel() {
        // The shadow derives the level from this percentage instead of from the RSSI, so -75 still
        // reports 2 on the 0 to 4 scale.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -75));
        idle();
        assertEquals(2f, NtModule.GetSignalLevel(), 0f);

        // Setting the strength notifies the registered listener. An LTE RSRP of -90 comes back as
        // level 3, and this later change replaces the Wi-Fi level.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                        List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build())).build());
        idle();
        assertEquals(3f, NtModule.GetSignalLevel(), 0f);
    }

    @Test
    public void pickedPhotoIsCopiedAndItsPathSentAndACancelSendsNothing() throws Exception {
        NtModule.SelectPhoto();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // A cancelled result stops in onActivityResult before any copy is made, so Unity gets
        // nothing.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(), logs("UnitySendMessage"));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The three bytes registered here must turn up, all three, in the cache copy named
        // select_photo.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        String path = activity.getCacheDir() + "/select_photo";
        assertEquals(List.of("GameInit.onSelectPhoto: " + path), logs("UnitySendMessage"));
        assertEquals(3, Files.readAllBytes(Paths.get(path)).length);
    }

    @Test
    public void deniedWithRationaleAsksAgainWithTheSameCode() {
        // When the system says a rationale should be shown, the positive button of the follow-up
        // dialog requests the permission again with the code of the denied request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        activity.onRequestPermissionsResult(NtModule.GET_RECODE_AUDIO, new String[] {AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(NtModule.GET_RECODE_AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void deniedForGoodOffersTheAppSettingsOrFinishes() {
        // Without a rationale the dialog offers btn_add, which opens this app's details screen in
        // the system settings, and btn_diss, which finishes the activity.
        activity.onRequestPermissionsResult(NtModule.GET_RECODE_AUDIO, new String[] {AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_add).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.solsavio.jltx", settings.getDataString());

        activity.onRequestPermissionsResult(NtModule.GET_RECODE_AUDIO, new String[] {AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_diss).performClick();
        assertTrue(activity.isFinishing());
    }
}
