/*
 * Runs an HTTP GET on a three-thread pool and reads the whole response as a UTF-8 string. It
 * reports back on the main thread with one onResult call, carrying either the body or the
 * exception.
 */
package asia.jigong.jiying.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 极简异步 HTTP：HttpURLConnection + 线程池。
 * iOS 类比：URLSession.shared。
 */
public final class Net {

    public interface Callback { void onResult(String body, Exception error); }

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Net() {}

    public static final String API_BASE = "https://store.example/api";

    /** 服务器设置：环境变量 JIYING_SERVER（如 http://127.0.0.1:8765）代替 https://store.example。 */
    public static String resolve(String url) {
        String server = System.getenv("JIYING_SERVER");
        if (server == null || server.isEmpty()) return url;
        return url.replace("https://store.example", server);
    }

    public static void get(String url, Callback cb) {
        POOL.execute(() -> {
            String body = null;
            Exception err = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "JiYing/1.0 (Android)");
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                // For status 400 and above the error stream is read instead, so an error response
                // arrives as a body with a null error, and the status code itself is not passed
                // on.
                InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                in.close();
                body = buf.toString("UTF-8");
            } catch (Exception e) {
                err = e;
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Effectively final copies are needed because body and err are reassigned and so
            // cannot be captured by the lambda.
            String b = body;
            Exception e2 = err;
            MAIN.post(() -> cb.onResult(b, e2));
        });
    }
}
