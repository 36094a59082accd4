package cn.peldevo;

import android.content.Context;

/**
 * The library's start: an app calls init once with its context and app key, and the rest of the
 * library reads them back from here.
 */
public class FlySDK {

    private static Context context;
    private static String appkey;

    public static void init(Context context, String appKey) {
        FlySDK.context = context.getApplicationContext();
        FlySDK.appkey = appKey;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppkey() {
        return appkey;
    }
}
