package cn.peldevo.verify;

import cn.peldevo.FlySDK;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds signed request URLs on LogConfig's server address: the query holds appkey, timestamp and
 * the given params, then sign, the SHA-256 hex of "key=value" pairs joined by "&" in key order.
 */
public class RequestSigner {

    /** Api 4, the log upload. */
    public static final String LOG_UPLOAD_PATH = "/log/upload";

    public static String buildUrl(int api, HashMap<String, Object> params) throws Exception {
        if (api != 4) {
            throw new IllegalArgumentException("unknown api " + api);
        }
        TreeMap<String, String> query = new TreeMap<>();
        query.put("appkey", FlySDK.getAppkey());
        query.put("timestamp", String.valueOf(System.currentTimeMillis()));
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                query.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        StringBuilder plain = new StringBuilder();
        StringBuilder url = new StringBuilder(LogConfig.getServerUrl()).append(LOG_UPLOAD_PATH);
        for (Map.Entry<String, String> entry : query.entrySet()) {
            boolean first = plain.length() == 0;
            plain.append(first ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            url.append(first ? '?' : '&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return url.append("&sign=").append(LogDatabase.sha256Hex(plain.toString())).toString();
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(String.valueOf(text), "UTF-8");
    }
}
