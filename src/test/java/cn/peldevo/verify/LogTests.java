package cn.peldevo.verify;

import android.content.Context;

import cn.peldevo.FlySDK;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts each test as a fresh process would (Robolectric keeps static fields between tests), and
 * waits for LogHandler's queued work.
 */
final class LogTests {

    static Context start() throws Exception {
        field("store").set(null, null);
        field("fileCreated").set(null, null);
        LogDatabase.instance = null;
        LogConfig.setLogSwitch(0);
        LogConfig.setSubTracks(null);
        LogConfig.setServerUrl(null);
        Context context = RuntimeEnvironment.getApplication();
        FlySDK.init(context, "test-app-key");
        return context;
    }

    /** Returns once everything queued so far on the named executor has run. */
    static void drain(String executor) throws Exception {
        ((ExecutorService) field(executor).get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    static Field field(String name) throws Exception {
        Field field = LogHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
