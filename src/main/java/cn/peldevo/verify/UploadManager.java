/*
 * Sends one batch of log data to the server as a JSON POST and turns any answer other than 200
 * into an IOException, so a failed upload reaches the caller only as that exception. One shared
 * instance serves every caller and holds no state of its own.
 */
package cn.peldevo.verify;

import cn.peldevo.tools.utils.HashonHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Posts a batch as JSON to the log server; upload returns only when the server answered 200.
 */
public class UploadManager {

    private static final UploadManager INSTANCE = new UploadManager();

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    public void upload(HashMap<String, Object> data, String url) throws IOException {
        // A malformed url throws here, before the try, so there is then no connection to
        // disconnect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The map is written as JSON object text in UTF-8, the charset named in the header
                // above.
                out.write(HashonHelper.fromHashMap(data).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new IOException("log upload answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
