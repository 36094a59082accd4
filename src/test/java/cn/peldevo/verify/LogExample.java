package cn.peldevo.verify;

import android.content.Context;

import cn.peldevo.FlySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logserver.LogServer;

/**
 * The README's example: an app records main and sub logs and uploads them to the stand-in log
 * server. Run it with: mvn -q test -Dtest=LogExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LogExample {

    @Test
    public void recordAndUpload() throws Exception {
        LogServer server = new LogServer().start(0);
        Context context = RuntimeEnvironment.getApplication();
        FlySDK.init(context, "example-app-key");
        LogConfig.setLogSwitch(1);
        LogConfig.setSubTracks("pay");
        LogConfig.setServerUrl("http://127.0.0.1:" + server.port());

        LogHandler.append(new LogRecord("login", 0, false, "signed in"));
        LogHandler.append(new LogRecord("sync", 0, true, "sync failed"));
        LogHandler.append(new LogRecord("pay", 1, true, "card refused"));
        LogHandler.append(new LogRecord("share", 1, false, "shared a page"));
        LogHandler.scheduleCheck();

        for (long deadline = System.currentTimeMillis() + 10000;
             server.records().size() < 3 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the rows of the uploaded batches are deleted after the last one
        System.out.println("Server received: " + server.records());
        LogStore store = LogStore.getInstance(context);
        System.out.println("Still stored: " + store.queryLogs(0, 100) + store.queryLogsByTrack(1, "share", 100));
        server.stop();
    }
}
