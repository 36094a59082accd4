package cn.peldevo.verify;

import java.util.HashMap;

/**
 * Turns a record into the map that LogHandler stores as JSON.
 */
public class LogRecordFormatter {

    public static HashMap<String, Object> toMap(LogRecord log) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("method", log.getMethod());
        map.put("logType", log.getLogType());
        map.put("error", log.isError());
        map.put("message", log.getMessage());
        map.put("firstLaunch", log.isFirstLaunch());
        return map;
    }
}
