/*
 * Decides whether the app runs on an emulator by testing signs in a fixed order: build strings,
 * the hardware name, device files only an emulator has and, when enabled, qemu system properties
 * read through reflection. A caller creates an instance with with(), sets the two flags by
 * chaining, then calls detect or detectSimple. The flags are read only at detection time, so they
 * must be set first. Each check stops at its first hit and logs that hit only while debugging is
 * on.
 */
package com.solsavio;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Tells an emulator from a device. detectSimple looks at the build traits alone; detect adds what
 * only an emulator has underneath, and the qemu system properties when asked to. The listener is
 * called before either returns.
 */
public class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    //模拟器硬件名
    private static final String[] HARDWARE = {"goldfish", "ranchu", "vbox86", "nox", "ttvm_x86"};
    //模拟器特有的设备文件
    private static final String[] QEMU_FILES = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
    };
    //qemu 系统属性，值为 null 时只要有值即算命中
    private static final String[][] QEMU_PROPS = {
            {"ro.kernel.qemu", "1"},
            {"ro.hardware", "goldfish"},
            {"ro.hardware", "ranchu"},
            {"ro.product.model", "sdk"},
            {"init.svc.qemud", null},
            {"init.svc.qemu-props", null},
            {"qemu.hw.mainkeys", null},
            {"qemu.sf.fake_camera", null},
            {"ro.kernel.android.qemud", null},
    };

    /**
     * Used only to reach a class loader for the SystemProperties lookup; the other checks read
     * static Build fields and the file system.
     */
    private final Context mContext;
    private boolean isDebug = false;
    /**
     * Off by default, so detect skips every property read unless this is enabled.
     */
    private boolean isCheckQumeProps = false;

    private EmulatorDetector(Context context) {
        mContext = context;
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public EmulatorDetector setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    public EmulatorDetector setCheckQumeProps(boolean isCheckQumeProps) {
        this.isCheckQumeProps = isCheckQumeProps;
        return this;
    }

    public void detectSimple(OnEmulatorDetectorListener listener) {
        listener.onResult(checkBuild());
    }

    public void detect(OnEmulatorDetectorListener listener) {
        // The || chain short-circuits, so later checks run only when earlier ones found nothing,
        // and the && keeps checkQemuProps from running at all while the flag is false.
        listener.onResult(checkBuild() || checkHardware() || checkFiles() || (isCheckQumeProps && checkQemuProps()));
    }

    private boolean checkBuild() {
        // For example, the fingerprint generic/sdk_gphone_x86/... matches on the first test. Brand
        // and device count only when both start with generic.
        boolean result = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("sdk_gphone")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.startsWith("sdk_")
                || Build.PRODUCT.equals("sdk");
        if (result) {
            log("build");
        }
        return result;
    }

    private boolean checkHardware() {
        for (String hardware : HARDWARE) {
            // Compared ignoring case, so RANCHU matches ranchu, but the whole name must equal an
            // entry.
            if (Build.HARDWARE.equalsIgnoreCase(hardware)) {
                log("hardware " + hardware);
                return true;
            }
        }
        return false;
    }

    private boolean checkFiles() {
        for (String path : QEMU_FILES) {
            // Only existence is tested; the file is never opened.
            if (new File(path).exists()) {
                log("file " + path);
                return true;
            }
        }
        return false;
    }

    private boolean checkQemuProps() {
        for (String[] prop : QEMU_PROPS) {
            // A property that can't be read comes back as the empty string, which never counts as
            // a hit.
            String value = getProp(prop[0]);
            // contains is a substring test, so a model of sdk_gphone_x86 matches the entry sdk.
            if (!value.isEmpty() && (prop[1] == null || value.contains(prop[1]))) {
                log("prop " + prop[0] + "=" + value);
                return true;
            }
        }
        return false;
    }

    private String getProp(String name) {
        try {
            // The class is loaded by name and its static get(String) is called through reflection,
            // hence the null receiver. Any exception along the way, such as a missing class or
            // method, yields the empty string.
            Object value = mContext.getClassLoader().loadClass("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, name);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private void log(String what) {
        if (isDebug) {
            Log.d("EmulatorDetector", "emulator trait: " + what);
        }
    }
}
