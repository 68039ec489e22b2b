/*
 * Drives NtModule's static entry points the way Unity's scripts call them, with a real
 * UnityPlayerActivity built by Robolectric. What reached Unity and the U8 SDK is read back from
 * log entries tagged UnitySendMessage and U8SDK. The system properties u8.channel and u8.support
 * steer the SDK's channel and the features it supports. Work that NtModule posts to the main
 * thread runs only when idle() drains the looper, so many tests assert an empty log first and the
 * result after idling.
 */
package com.solsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import com.solsavio.jltx.R;
import com.solsavio.jltx.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** The jobs as Unity's scripts call them, with the app's UnityPlayerActivity running. */
@RunWith(RobolectricTestRunner.class)
public class NtModuleTest {
    /**
     * Payment JSON for BuyProduct. The pay test expects Mount 650 to arrive as price=6, Count 3 as
     * coinNum=3 with buyNum=1, and ChargePoint as productDesc.
     */
    static final String BUY = "{\"Mount\":650,\"ItemName\":\"gems\",\"Count\":3,\"ProductId\":\"p1\",\"ChargePoint\":\"cp\","
            + "\"Order\":\"o1\",\"Extension\":\"ext\",\"Url\":\"http://localhost/cb\",\"RoleId\":\"r1\",\"RoleLevel\":5,"
            + "\"RoleName\":\"hero\",\"serverId\":\"s1\",\"serverName\":\"one\",\"VipLevel\":\"2\"}";
    private UnityPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // NtModule keeps its module in a static field that would survive between tests. Setting it
        // back to null makes each test start before any AppStartup.
        Field module = NtModule.class.getDeclaredField("mModule");
        module.setAccessible(true);
        module.set(null, null);
        // setup() takes the activity through create, start and resume, and the log is cleared
        // afterwards so its startup output is not counted.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // System properties are global to the JVM, so a test that sets them would otherwise change
        // the SDK's behaviour in later tests.
        System.clearProperty("u8.support");
        System.clearProperty("u8.channel");
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Runs everything posted to the main looper. Until then, posted work waits, which lets a test
     * check the state before it runs.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void startU8() {
        // Clearing the log drops the onAppStartup message, so tests begin with an empty log and a
        // live module.
        NtModule.AppStartup("{\"ModuleType\":\"AT_U8\"}");
        ShadowLog.clear();
    }

    static String role(String step, String roleName) {
        // Leaves the CreateCount value open: callers append the count and the closing brace, as in
        // role("EnterGame", "hero") + "0}".
        return "{\"step\":\"" + step + "\",\"roleId\":\"r1\",\"roleName\":\"" + roleName + "\",\"roleLevel\":\"3\","
                + "\"roleGoldMoney\":40,\"zoneName\":\"one\",\"zoneId\":9,\"roleCTime\":\"1700000000\",\"CreateCount\":";
    }

    @Test
    public void appStartupCreatesTheModuleOnceAndReinitializesAfter() {
        System.setProperty("u8.channel", "7");
        // Neither another module type nor text that is not JSON creates a module, so the login
        // that follows reaches neither the SDK nor Unity.
        NtModule.AppStartup("{\"ModuleType\":\"AT_OTHER\"}");
        NtModule.AppStartup("not json");
        NtModule.AuthLogin("{}");
        idle();
        assertEquals(List.of(), logs("UnitySendMessage"));
        assertEquals(List.of(), logs("U8SDK"));

        // The first U8 start reports channel 7, taken from u8.channel, as both ChannelCode and
        // ChannelLab. The second call, with the module already there, sends an empty argument.
        NtModule.AppStartup("{\"ModuleType\":\"AT_U8\"}");
        NtModule.AppStartup("{\"ModuleType\":\"AT_U8\"}");
        assertEquals(List.of("GameInit.onAppStartup: {\"ChannelCode\":7,\"ChannelLab\":7}", "GameInit.onAppStartup: "),
                logs("UnitySendMessage"));
    }

    @Test
    public void authLoginLogsInOnTheMainThreadOnlyWhenOnline() {
        startU8();
        NtModule.AuthLogin("{}");
        assertEquals(List.of(), logs("U8SDK"));
        idle();
        assertEquals(List.of("login"), logs("U8SDK"));

        ShadowLog.clear();
        // With no active network the login is not attempted, and Unity gets an error object
        // through onSDKLoginSucess instead.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NtModule.AuthLogin("{}");
        idle();
        assertEquals(List.of(), logs("U8SDK"));
        assertEquals(List.of("GameInit.onSDKLoginSucess: {\"Error\":\"Login Failed\"}"), logs("UnitySendMessage"));
    }

    @Test
    public void isNetworkAvailableOnlyWhenConnected() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(NtModule.isNetworkAvailable(activity));
        // A network that is still connecting counts as unavailable, just like no network at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(NtModule.isNetworkAvailable(activity));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NtModule.isNetworkAvailable(activity));
    }

    @Test
    public void logoutAndSwitchAccountUseSdkLogoutOnlyWhereSupported() {
        startU8();
        // Without logout in u8.support both calls fall back to login; with it, both use the SDK's
        // logout.
        NtModule.AuthLogout("{}");
        NtModule.SwitchAccount("{}");
        assertEquals(List.of(), logs("U8SDK"));
        idle();
        assertEquals(List.of("login", "login"), logs("U8SDK"));

        ShadowLog.clear();
        System.setProperty("u8.support", "logout");
        NtModule.AuthLogout("{}");
        NtModule.SwitchAccount("{}");
        idle();
        assertEquals(List.of("logout", "logout"), logs("U8SDK"));
    }

    @Test
    public void buyProductPaysOnTheMainThreadAndAMissingKeyPaysNothing() {
        startU8();
        NtModule.BuyProduct(BUY);
        assertEquals(List.of(), logs("U8SDK"));
        idle();
        assertEquals(List.of("pay price=6 buyNum=1 coinNum=3 productId=p1 productName=gems productDesc=cp orderID=o1"
                + " extension=ext roleId=r1 roleName=hero roleLevel=5 serverId=s1 serverName=one vip=2"
                + " payNotifyUrl=http://localhost/cb"), logs("U8SDK"));

        ShadowLog.clear();
        // Renaming the Order key makes the JSON lookup fail with org.json's "No value for Order"
        // message. That message is logged under Unity and nothing is paid.
        NtModule.BuyProduct(BUY.replace("\"Order\"", "\"Ordre\""));
        idle();
        assertEquals(List.of(), logs("U8SDK"));
        assertTrue(logs("Unity").contains("call pay Error:No value for Order"));
    }

    /** The data type and role name of each submitted UserExtraData. */
    private static List<String> submitted() {
        List<String> submitted = new ArrayList<>();
        for (String message : logs("U8SDK")) {
            // Word 1 of a submitExtraData line is dataType=... and word 3 is roleName=..., so a
            // role name containing a space would split wrongly.
            submitted.add(message.split(" ")[1] + " " + message.split(" ")[3]);
        }
        return submitted;
    }

    @Test
    public void gameEventSubmitsTheStepsDataType() {
        startU8();
        long before = System.currentTimeMillis();
        NtModule.GameEvent(role("SelectServer", "hero") + "0}");
        assertEquals(List.of("submitExtraData dataType=1 roleID=r1 roleName=hero roleLevel=3 serverID=9 serverName=one"
                + " moneyNum=40 roleCreateTime=1700000000 roleLevelUpTime=0"), logs("U8SDK"));
        NtModule.GameEvent(role("EnterGame", "hero") + "0}");
        NtModule.GameEvent(role("ExitGame", "hero") + "0}");
        NtModule.GameEvent(role("Unknown", "hero") + "0}");
        NtModule.GameEvent(role("LevelUp", "hero") + "0}");
        // The mapping shown here is SelectServer 1, EnterGame 3, ExitGame 5 and LevelUp 4. The
        // Unknown step submits nothing, so five events leave four entries.
        assertEquals(List.of("dataType=1 roleName=hero", "dataType=3 roleName=hero", "dataType=5 roleName=hero",
                "dataType=4 roleName=hero"), submitted());
        // Index 3 is the LevelUp report, and 16 is the length of roleLevelUpTime=. A value at
        // least as large as the millisecond clock reading taken earlier shows the time is in
        // milliseconds.
        String levelUp = logs("U8SDK").get(3);
        assertTrue(Long.parseLong(levelUp.substring(levelUp.indexOf("roleLevelUpTime=") + 16)) >= before);
    }

    @Test
    public void createRoleSubmitsCreationOnlyWithACountThenLevelAndDefaultsAnEmptyName() {
        startU8();
        // A count of 0 with an empty name submits only the level data (4), under the default name.
        // A count of 1 submits creation (2) and then level.
        NtModule.GameEvent(role("CreateRole", "") + "0}");
        NtModule.GameEvent(role("CreateRole", "hero") + "1}");
        assertEquals(List.of("dataType=4 roleName=星河玩家", "dataType=2 roleName=hero", "dataType=4 roleName=hero"),
                submitted());
    }

    @Test
    public void exitUsesTheSdkWhereSupportedElseAConfirmDialog() {
        startU8();
        NtModule.showExitDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog. The positive button finishes the activity
        // and kills the process without calling the SDK.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        NtModule.showExitDialog();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(List.of(), logs("U8SDK"));

        // With exit supported no dialog is built, as the reset beforehand proves, and the SDK's
        // exit is called at once, without idling.
        System.setProperty("u8.support", "exit");
        ShadowAlertDialog.reset();
        NtModule.showExitDialog();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("exit"), logs("U8SDK"));
    }

    @Test
    public void isEmulatorReadsTheDevicesTraits() {
        // Robolectric's default build does not look like an emulator, and a generic fingerprint
        // trips the build check. After the reset, the ranchu hardware alone also counts, so
        // IsEmulator goes beyond the build traits.
        assertFalse(NtModule.IsEmulator());
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertTrue(NtModule.IsEmulator());
        ShadowBuild.reset();
        ShadowBuild.setHardware("ranchu");
        assertTrue(NtModule.IsEmulator());
    }

    @Test
    public void onDoCopyPutsTheTextOnTheClipboard() {
        NtModule.OnDoCopy("user:pass");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("user:pass", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void showDialogSendsItsButtonsAnswersAndLeavesOutAnEmptyLabel() {
        // An empty label leaves that button without a click action, so each dialog answers once:
        // the positive button sends 1 and the negative button sends 0.
        NtModule.ShowDialog("t", "m", "OK", "", "Panel", "onAnswer");
        clickBothButtons();
        NtModule.ShowDialog("t", "m", "", "No", "Panel", "onAnswer");
        clickBothButtons();
        assertEquals(List.of("Panel.onAnswer: 1", "Panel.onAnswer: 0"), logs("UnitySendMessage"));
    }

    private static void clickBothButtons() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private int requestedCodeAfterClicking(int buttonId) {
        // Clicks by view id because the camera and audio prompts use the app's own layout buttons,
        // while the photo prompt uses the standard positive button.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(buttonId).performClick();
        idle();
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void permissionChecksAnswerTrueWhenHeldElseExplainAndRequest() {
        // With all four permissions denied, each check returns false and its prompt requests with
        // a code: GET_Camera for the camera, GET_RECODE_AUDIO for audio and 11 for photos.
        shadowOf(activity.getApplication()).denyPermissions("android.permission.CAMERA",
                "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        assertFalse(NtModule.checkCameraPermission());
        assertEquals(NtModule.GET_Camera, requestedCodeAfterClicking(R.id.btn_Next));
        assertFalse(NtModule.checkRecordAudioPermission());
        assertEquals(NtModule.GET_RECODE_AUDIO, requestedCodeAfterClicking(R.id.btn_Next));
        assertFalse(NtModule.checkPhotoPermission());
        assertEquals(11, requestedCodeAfterClicking(android.R.id.button1));

        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // After camera and write storage are granted, both the photo and the camera checks still
        // fail and request with code 12.
        assertFalse(NtModule.checkPhotoPermission());
        assertEquals(12, requestedCodeAfterClicking(android.R.id.button1));
        assertFalse(NtModule.checkCameraPermission());
        assertEquals(12, requestedCodeAfterClicking(android.R.id.button1));

        ShadowAlertDialog.reset();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE");
        // With every permission granted, the checks return true without showing any dialog.
        assertTrue(NtModule.checkCameraPermission());
        assertTrue(NtModule.checkRecordAudioPermission());
        assertTrue(NtModule.checkPhotoPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savePhotoInsertsTheImageTitledByItsFileNameAndAsksForAScan() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NtModule.savePhoto(file.getPath());
        // The inserted row is titled by the file name without its extension, and a scan broadcast
        // carries a file: URI of the original path.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("shot", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file", scan.getData().getScheme());
        assertEquals(file.getPath(), scan.getData().getPath());
    }
}
