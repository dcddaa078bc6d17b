/*
 * Runs each post on a shared cached thread pool. send form-encodes the params, makes the HTTP POST
 * and reads the whole reply. The result, or the IOException's message, reaches the callback
 * through a Handler on the main looper, so callbacks may work on views.
 */
package util;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form-encoded requests to the API on a background thread and hands the reply to the
 * callback on the main thread. Keys such as "requests[settings][action]" are sent as they are.
 */
public class ApiClient {
    /**
     * Static, so every ApiClient shares it; threads are created as needed and reused while idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface ApiCallback {
        void onSuccess(String response);

        /**
         * A network failure or a reply outside 2xx.
         */
        void onError(String error);
    }

    private final Handler mainHandler;

    public ApiClient(Context context) {
        // Any Context works here, since only its main looper is kept.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public void post(String url, Map<String, String> params, ApiCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                String response = send(url, params);
                mainHandler.post(() -> callback.onSuccess(response));
            } catch (IOException e) {
                // Some IOExceptions carry no message, so the exception's own text is used instead.
                String error = e.getMessage() != null ? e.getMessage() : e.toString();
                mainHandler.post(() -> callback.onError(error));
            }
        });
    }

    private static String send(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            // URLEncoder percent-encodes keys as well as values, so "requests[0]" goes out as
            // "requests%5B0%5D" and spaces go out as "+". A null value is sent empty, and the
            // map's iteration order sets the parameter order.
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException such as "HTTP 500", which post
            // reports through onError, so the body of an error reply is never read.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The reply is read to the end before it is decoded, so a multi-byte UTF-8
                // character split across reads stays whole.
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs after success and after every throw, releasing the connection.
            connection.disconnect();
        }
    }
}
