/*
 * Reads the device's ANDROID_ID setting through the context given to FlySDK.init, so init must run
 * first.
 */
package cn.peldevo.verify.util;

import android.provider.Settings;

import cn.peldevo.FlySDK;

public class DeviceInfo {

    public static String getDeviceId() {
        return Settings.Secure.getString(FlySDK.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
