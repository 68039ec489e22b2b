/*
 * Hosts Unity's player view and, from onCreate to onDestroy, pushes battery, Wi-Fi and mobile
 * signal levels from system callbacks into NtModule's static setters. Permission answers pass on
 * to NtModule after the framework's own handling. A photo pick started by choosePhoto ends in
 * onActivityResult, which copies the image and sends its path to Unity.
 */
package com.solsavio.jltx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solsavio.NtModule;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activity that Unity's player runs in. It feeds NtModule the battery and signal levels while
 * it lives, hands permission answers on, and picks photos for the game.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Request code that links choosePhoto to onActivityResult; results with any other code are
     * ignored there.
     */
    public static final int SELECT_PHOTO = 100;
    protected UnityPlayer mUnityPlayer;

    // 电量广播：level / scale
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            // A missing scale defaults to 100, so level 30 with scale 60 gives 0.5, and an intent
            // with no extras gives 0.
            int scale = intent.getIntExtra("scale", 100);
            NtModule.setBatteryLevel(level / (float) scale);
        }
    };

    // Wi-Fi 信号：RSSI 转为与移动信号相同的 0-4 级
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -200 lies below the weakest RSSI band, so an intent without the extra reports level
            // 0.
            int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
            NtModule.setWifiLevel(WifiManager.calculateSignalLevel(rssi, 5));
        }
    };

    // 移动信号强度
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // getLevel yields 0 to 4, the same range as the Wi-Fi levels.
            NtModule.setNetworkDataLevel(signalStrength.getLevel());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current battery state
        // right after registering.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        telephony().listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    protected void onDestroy() {
        // These calls must mirror onCreate. Unregistering a receiver that was never registered
        // throws, and the listener stops only when the same object is passed with LISTEN_NONE.
        unregisterReceiver(mBatteryReceiver);
        unregisterReceiver(mWifiReceiver);
        telephony().listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NtModule gets the same arrays after the framework has handled them.
        NtModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //打开系统相册选择图片
    public void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO);
    }

    //选中的图片复制到缓存目录，把路径发给Unity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI return quietly, so Unity
        // hears nothing.
        if (requestCode != SELECT_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The name is fixed, so each pick overwrites the previous copy and Unity always gets the
        // same path.
        File photo = new File(getCacheDir(), "select_photo");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(photo)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // On a read or write failure Unity gets no message, and a partly written file may stay
            // in the cache.
            Log.e("Unity", "select photo failed: " + e.getMessage());
            return;
        }
        // Sent only after both streams have closed, so the file is complete when
        // GameInit.onSelectPhoto receives the path.
        UnityPlayer.UnitySendMessage("GameInit", "onSelectPhoto", photo.getAbsolutePath());
    }
}
