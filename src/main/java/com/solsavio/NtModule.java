/*
 * Static bridge that Unity calls to reach Android. It picks one backend at startup and forwards
 * account, payment and game-event calls to it. It also offers device helpers: battery and signal
 * values, an emulator check, the clipboard, dialogs and photo saving. AppStartup parses the
 * startup JSON and creates the backend only on the first call, and every forwarding method does
 * nothing while mModule is null. Runtime permissions follow a chain: a check method shows an
 * explanation dialog, whose button calls requestPermissions with one of the request codes.
 * onRequestPermissionsResult then maps a denial, through ShouldShowRationale, either to a new
 * request via StartRequest or to a dialog that opens the settings screen. Results go back to Unity
 * through UnitySendMessage.
 */
package com.solsavio;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solsavio.jltx.R;
import com.solsavio.jltx.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class NtModule {

    //判断是否有语音权限
    public static String[] PERMISSION_AUDIO = {//请求录音权限
            "android.permission.RECORD_AUDIO"
    };
    //判断是否用拍照权限
    public static String[] PERMISSION_Camera = {//请求存储权限,拍照
            "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE",
    };
    //判断是否有存储读写权限
    public static String[] PERMISSION_WRITE_SD = {//请求存储读写权限
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE" ,
    };



    /**
     * Request codes. onRequestPermissionsResult, StartRequest and ShouldShowRationale map them back
     * to permission strings, so these values must stay distinct.
     */
    public static final int GET_RECODE_AUDIO = 10;
    /**
     * Index 0 is the write-storage code and index 1 the read-storage code, matching the order of
     * PERMISSION_WRITE_SD, so one index selects both the permission and its code.
     */
    public static final int[] Get_WandR_code = {11,12};
    public static final int GET_Camera = 13;
    /**
     * The one backend shared by all forwarding methods; only AppStartup sets it and nothing clears
     * it, so later AppStartup calls reinitialize the existing backend instead of building a new
     * one.
     */
    private static NtModuleImpl mModule = null;

    /**
     * Pushed in by setBatteryLevel and read back by GetBatteryLevel; it stays 0 until the first
     * push.
     */
    private static float mBatteryLevel = 0;
    private static float signalLevel = 0;

    public NtModule() {

    }

    /**
     * Only ModuleType "AT_U8", compared without case, creates a backend; any other type leaves
     * mModule null, so later calls are ignored and the next AppStartup tries again. A missing
     * ModuleType or malformed JSON raises JSONException, which is only printed. On a repeat call
     * the backend is reinitialized and GameInit.onAppStartup receives an empty string; on the
     * first call that reply is left to the backend.
     */
    public static void AppStartup(String paramJsonString) {
        Log.i("Unity", "AppStartup:" + paramJsonString);
        if (mModule == null) {
            try {
                JSONObject obj = new JSONObject(paramJsonString);
                String moduleType = obj.getString("ModuleType");
                Log.i("Unity", "init NtModule:" + moduleType);
                if (moduleType.equalsIgnoreCase("AT_U8")) {
                    mModule = new NtModuleImpl_U8();
                }
                if (mModule != null) {
                    mModule.AppStartup(paramJsonString);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mModule.reinitialize();
            UnityPlayer.UnitySendMessage("GameInit", "onAppStartup", "");
        }

    }

    /**
     * Without a backend nothing happens. When offline, Unity still gets its login callback, but
     * with {"Error":"Login Failed"} as payload, so the Unity side has to check for the Error key
     * to tell failure from success.
     */
    public static void AuthLogin(String paramJsonString) {
        if (mModule != null) {
            // 判断网络是否连接,进入Unity进行登录判断
            if(isNetworkAvailable(UnityPlayer.currentActivity)){
                //如果已经连接,进项登录操作
                Log.w("Unity","Go To Login.....");
                mModule.AuthLogin(paramJsonString);
            }else {
                //如果没有网络连接, 回调到Unity进行判断
                try {
                    JSONObject back = new JSONObject();
                    back.put("Error", "Login Failed");
                    UnityPlayer.UnitySendMessage("GameInit", "onSDKLoginSucess", back.toString());
                } catch (JSONException e) {
                    // Reached only if building the error JSON fails; the dialog shown here ends
                    // the process.
                    noNetAndExit();
                }
                Log.w("Unity","no internet..........");
            }

        }
    }
    public static void AuthLogout(String paramJsonString) {
        if (mModule != null) {
            mModule.AuthLogout(paramJsonString);
        }
    }
    public static void SwitchAccount(String paramJsonString) {
        if (mModule != null) {
            mModule.SwitchAccount(paramJsonString);
        }
    }
    public static void BuyProduct(String paramJsonString) {
        if (mModule != null) {
            mModule.BuyProduct(paramJsonString);
        }
    }
    public static void GetProductData(String paramJsonString) {
        if (mModule != null) {
            mModule.GetProductData(paramJsonString);
        }
    }
    public static void GameEvent(String paramJsonString) {
        if (mModule != null) {
            mModule.GameEvent(paramJsonString);
        }
    }
    public static void showExitDialog() {
        if (mModule != null) {
            mModule.showExitDialog();
        }
    }
    // 电池刷新变化
    public static void setBatteryLevel(float batteryLevel) {
        mBatteryLevel =  batteryLevel;
    }
    public static float GetBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * This shares signalLevel with setWifiLevel, so GetSignalLevel returns whichever setter ran
     * last.
     */
    public static void setNetworkDataLevel(float netLevel){
        signalLevel = netLevel;
    }


    public static void setWifiLevel(float netLevel){
        signalLevel = netLevel;
    }

    /**
     * Holds the value from whichever of setNetworkDataLevel or setWifiLevel ran last, or 0 before
     * either runs.
     */
    public static float GetSignalLevel(){
        return signalLevel;
    }

    //检测是否是模拟器，先做简单检测，未检出时再做完整检测
    public static boolean IsEmulator() {
        Log.d("Unity", "IsEmulator: ");
        // A one-element array lets the anonymous listeners write a result the method can return;
        // the return value is whatever the listeners have stored by the time the detector calls
        // return, so a later listener call cannot change it.
        final boolean[] isEmulator = {false};
        EmulatorDetector.with(UnityPlayer.currentActivity).detectSimple(new EmulatorDetector.OnEmulatorDetectorListener() {
            @Override
            public void onResult(boolean result) {
                isEmulator[0] = result;
            }
        });
        // The full detection runs only when the simple one reported false, with debug output and
        // the QumeProps check switched off.
        if (!isEmulator[0]) {
            EmulatorDetector.with(UnityPlayer.currentActivity).setDebug(false).setCheckQumeProps(false).detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                @Override
                public void onResult(boolean result) {
                    isEmulator[0] = result;
                }
            });
        }
        return isEmulator[0];
    }

    //OnCopy方法，传入字符串，
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void OnDoCopy(String copyStr) {
        // Replaces the current clipboard content with copyStr as plain text under a fixed label.
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("官网账密", copyStr);
        clipboard.setPrimaryClip(clip);
    }


    public static void SelectPhoto(){
        // The cast requires the current activity to be UnityPlayerActivity; any other activity
        // throws ClassCastException here.
        UnityPlayerActivity activity = (UnityPlayerActivity)UnityPlayer.currentActivity;
        activity.choosePhoto();
    }


    /**
     * An empty label leaves out that button. The positive button sends "1" and the negative "0" to
     * callbackObjName.callbackObjFuncName. A null label throws NullPointerException at isEmpty,
     * and closing the dialog without a button sends nothing.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void ShowDialog( final String title, final String msg, final String posBtn, final String negBtn, final String callbackObjName, final String callbackObjFuncName){
        final AlertDialog.Builder builder = new AlertDialog.Builder( UnityPlayer.currentActivity);
        builder.setTitle(title);
        builder.setMessage(msg);
        if (!posBtn.isEmpty()) {
            builder.setPositiveButton(posBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UnityPlayer.UnitySendMessage(callbackObjName, callbackObjFuncName, "1");
                }
            });
        }
        if (!negBtn.isEmpty()) {
            builder.setNegativeButton(negBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UnityPlayer.UnitySendMessage(callbackObjName, callbackObjFuncName, "0");
                }
            });
        }
        builder.create().show();
    }




    /**
     * Counts as available only when an active network exists and its state is CONNECTED; a network
     * still connecting, or no network at all, gives false.
     */
    public static boolean isNetworkAvailable(Context context){
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni != null){
            connected = ni.getState() == NetworkInfo.State.CONNECTED;
        }
        return connected;
    }


    /**
     * The one button ends the process with System.exit(0); the dialog stays cancelable, so
     * dismissing it another way leaves the app running.
     */
    public static void noNetAndExit(){
        new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("Prompt")
                .setMessage("OutLine and Exit")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Go",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //退出进程
                        System.exit(0);
                    }
                }).show();
    }


    //检测是否有拍照权限
    public static boolean checkCameraPermission() {
        UnityPlayer.currentActivity.getPackageManager();
        boolean had_camera_permission = false;
        boolean had_STORAGE_permission = false;
        int CameraPermission = 0;
        // Below API 23 permissions are granted at install time, so both flags are set without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // If checkSelfPermission throws, a toast appears and CameraPermission keeps 0,
                // which equals PERMISSION_GRANTED, so this permission then counts as granted.
                CameraPermission = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, PERMISSION_Camera[0]);
            } catch (RuntimeException e) {
                Toast.makeText(UnityPlayer.currentActivity, "please open this permission", Toast.LENGTH_SHORT).show();
                Log.e("Unity", "RuntimeException:" + e.getMessage());
            }

            int STORAGEPermission = 0;
            try {
                STORAGEPermission = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, PERMISSION_WRITE_SD[1]);
            } catch (RuntimeException e) {
                Toast.makeText(UnityPlayer.currentActivity, "please open this permission", Toast.LENGTH_SHORT).show();
                Log.e("Unity", "RuntimeException:" + e.getMessage());
            }

            // At most one prompt per call: camera comes first, and that dialog requests camera and
            // read storage together with code 13. Otherwise read storage alone is requested via
            // index 1 and code 12. The method returns false whenever a prompt is shown, so the
            // caller must check again after the grant result.
            if (CameraPermission != PackageManager.PERMISSION_GRANTED) {
                showCameraPermissions();
            }else if(STORAGEPermission != PackageManager.PERMISSION_GRANTED){
                showDialogTipUserRequestPermission(1);
            } else {
                had_camera_permission = true;
                had_STORAGE_permission = true;
            }
        } else {
            had_camera_permission = true;
            had_STORAGE_permission = true;
        }

        return had_STORAGE_permission && had_camera_permission;
    }

    //检测是否有语音权限
    public static boolean checkRecordAudioPermission() {
        UnityPlayer.currentActivity.getPackageManager();
        boolean voice_permission = false;
        int permission = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                permission = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, PERMISSION_AUDIO[0]);
            } catch (RuntimeException e) {
                Toast.makeText(UnityPlayer.currentActivity, "please open this permission", Toast.LENGTH_SHORT).show();
                Log.e("Unity", "RuntimeException:" + e.getMessage());
            }
            // When not granted, false is returned and the explanation dialog appears; its button
            // requests RECORD_AUDIO with code 10.
            if (permission != PackageManager.PERMISSION_GRANTED)//Manifest.permission.RECORD_AUDIO
            {
                showAudioPermissions();

            } else {
                voice_permission = true;
            }

        } else {
            voice_permission = true;
        }

        return voice_permission;
    }
    /**
     * 判断是否有相册权限
     *
     * @return 是否已有存储读写权限
     */
    public static boolean checkPhotoPermission() {
        UnityPlayer.currentActivity.getPackageManager();
        boolean had_Read_SD_permission = false;
        boolean had_open_album_permission = false;
        int WritePermission = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                WritePermission = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, PERMISSION_WRITE_SD[0]);
            } catch (RuntimeException e) {
                Toast.makeText(UnityPlayer.currentActivity, "please open this permission", Toast.LENGTH_SHORT).show();
                Log.e("Unity", "RuntimeException:" + e.getMessage());
            }

            int ReadPermission = 0;
            try {
                ReadPermission = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, PERMISSION_WRITE_SD[1]);
            } catch (RuntimeException e) {
                Toast.makeText(UnityPlayer.currentActivity, "please open this permission", Toast.LENGTH_SHORT).show();
                Log.e("Unity", "RuntimeException:" + e.getMessage());
            }



            //没有权限时，先提示写存储权限，再提示读存储权限
            if(WritePermission != PackageManager.PERMISSION_GRANTED){
                showDialogTipUserRequestPermission(0);
            }
            else if(ReadPermission != PackageManager.PERMISSION_GRANTED)
            {
                showDialogTipUserRequestPermission(1);
            } else {
                had_Read_SD_permission = true;
                had_open_album_permission = true;
            }
        } else {
            had_Read_SD_permission = true;
            had_open_album_permission = true;
        }

        return had_Read_SD_permission && had_open_album_permission;
    }


    private static void showDialogTipUserRequestPermission(final int index) {
        // index picks both the permission from PERMISSION_WRITE_SD and its code from
        // Get_WandR_code: 0 gives write with 11, and 1 gives read with 12. Other values throw
        // ArrayIndexOutOfBoundsException. The dialog cannot be cancelled, so the user has to press
        // the button that starts the system request.
        final String[] permission = {PERMISSION_WRITE_SD[index]};
        new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("外部存儲權限").setMessage("因遊戲內支援相簿存取，需要開啟該權限來啟動相簿。").setPositiveButton("下一步", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permission, Get_WandR_code[index]);
            }
        }).setCancelable(false).show();
    }

    //语音权限提示窗口
    private static void showAudioPermissions() {

        final AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
        View audioPermistion = LayoutInflater.from(UnityPlayer.currentActivity).inflate(R.layout.audio_permission, null);
        // setContentView runs after show because the AlertDialog installs its own layout when
        // first shown, which would replace a custom view set earlier; the Next button is then
        // looked up in the inflated layout.
        dialog.show();
        dialog.setContentView(audioPermistion);
        Button Next = audioPermistion.findViewById(R.id.btn_Next);

        Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("Unity", "PERMISSION_AUDIO:+" + GET_RECODE_AUDIO);
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, PERMISSION_AUDIO,GET_RECODE_AUDIO);
                dialog.dismiss();
            }
        });
    }

    //拍照权限提示窗口
    public static void showCameraPermissions() {

        // Same pattern as the audio dialog, but its button requests camera and read storage
        // together with code 13.
        final AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
        View cameraPermission = LayoutInflater.from(UnityPlayer.currentActivity).inflate(R.layout.camera_permission, null);
        dialog.show();
        dialog.setContentView(cameraPermission);
        Button Next = cameraPermission.findViewById(R.id.btn_Next);

        Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("Unity", "PERMISSION_AUDIO:+" + GET_Camera);
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, PERMISSION_Camera,GET_Camera);
                dialog.dismiss();
            }
        });
    }



    /**
     * 权限请求结果回调，被拒绝时提示用户
     *
     * @param requestCode 请求码
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only on API 23 and above, and only the first grant result is examined; an empty
        // permissions array is ignored. For code 13, which asks for camera and read storage
        // together, a denial of the second permission alone leads to no dialog here.
        if (permissions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 0 < permissions.length && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // When the system will no longer show its own prompt for this permission, only the
            // settings screen is offered. Otherwise an uncancelable explanation leads back to
            // StartRequest with the same code.
            if (!ShouldShowRationale(requestCode)) {
                ShowGoSettingDialog();
            } else {

                new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("权限说明").setMessage("抱歉\n你必須同意游戏所需的权限，才能继续游戏").setPositiveButton("下一步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartRequest(requestCode);
                    }
                }).setCancelable(false).show();
            }
        }
    }

    /**
     * 启动权限请求Dialog
     *
     * @param requestCode 请求码
     */
    private static void StartRequest(int requestCode) {
        // Re-issues the request that matches the code; the two storage codes ask for one
        // permission each, and an unknown code does nothing.
        if (requestCode == GET_RECODE_AUDIO) {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, PERMISSION_AUDIO, GET_RECODE_AUDIO);
        } else if (requestCode == Get_WandR_code[0]) {

            String[] check_permission = {PERMISSION_WRITE_SD[0]};
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, check_permission, Get_WandR_code[0]);
        } else if (requestCode == Get_WandR_code[1]) {
            String[] check_permission = {PERMISSION_WRITE_SD[1]};
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, check_permission, Get_WandR_code[1]);
        }else if (requestCode == GET_Camera) {//请求拍照权限
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, PERMISSION_Camera, GET_Camera);
        }
    }

    /**
     * 弹出跳转到应用设置的窗口
     */
    private static void ShowGoSettingDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
        View nativeContentViews = LayoutInflater.from(UnityPlayer.currentActivity).inflate(R.layout.dialog_permissions, null);
        dialog.show();
        dialog.setContentView(nativeContentViews);
        Button add = nativeContentViews.findViewById(R.id.btn_add);
        Button diss = nativeContentViews.findViewById(R.id.btn_diss);
        // Opens this app's details page in system settings; the flags start it in its own task and
        // keep it out of the history stack and the recents list.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                UnityPlayer.currentActivity.startActivity(intent);
            }
        });
        // Declining finishes the current activity.
        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UnityPlayer.currentActivity.finish();
            }
        });

    }

    /**
     * 判断被拒绝的权限是否还能再说明并请求
     *
     * @param requestCode 请求码
     * @return 是否应向用户说明请求该权限的理由
     */
    private static boolean ShouldShowRationale(int requestCode) {
        // Below API 23 this returns false. An unknown code falls back to checking RECORD_AUDIO,
        // and for code 13 only CAMERA is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        String permission = PERMISSION_AUDIO[0];
        if (requestCode == GET_RECODE_AUDIO) {
            permission = PERMISSION_AUDIO[0];
        }
        else if (requestCode == Get_WandR_code[0]) {
            permission = PERMISSION_WRITE_SD[0];
        } else if (requestCode == Get_WandR_code[1]) {
            permission = PERMISSION_WRITE_SD[1];
        }else if (requestCode == GET_Camera) {//请求拍照权限
            permission = PERMISSION_Camera[0];
        }

        return UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission);
    }


    /**
     * The image title is the file name without its extension: for /sdcard/shots/a.png, lastSlash
     * and lastDot give "a". The path must contain a dot after its last slash, or substring throws.
     * A missing file is only printed, and the scanner broadcast is sent in both cases.
     */
    public static void savePhoto(String path) {
        //保存文件到相册
        Log.w("Unity", "savePhoto+"+path);
        File file = new File(path);
        int lastSlash = path.lastIndexOf("/");
        int lastDot = path.lastIndexOf(".");
        try {
            MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(),
                    file.getAbsolutePath(), path.substring(lastSlash + 1, lastDot), "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

}
