package com.brivono.fs.trframework;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the phone.
 */
final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * The Android id; part of every key the framework derives.
     */
    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    static String getPlatform() {
        return "Android";
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
