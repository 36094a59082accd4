package cn.peldevo.verify;

/**
 * Settings that the app sets for LogHandler: the log switch (1 uploads main logs, -1 stops
 * recording them), the comma list of sub log tracks to upload, and the log server's address.
 */
public class LogConfig {

    private static volatile int logSwitch;
    private static volatile String subTracks;
    private static volatile String serverUrl;

    public static int getLogSwitch() {
        return logSwitch;
    }

    public static void setLogSwitch(int logSwitch) {
        LogConfig.logSwitch = logSwitch;
    }

    public static String getSubTracks() {
        return subTracks;
    }

    public static void setSubTracks(String subTracks) {
        LogConfig.subTracks = subTracks;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        LogConfig.serverUrl = serverUrl;
    }
}
