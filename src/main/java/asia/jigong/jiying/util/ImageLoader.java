/*
 * Fetches images by URL for display. A hit in the process-wide memory cache is handed back at once
 * on the caller's thread. A miss is downloaded and decoded on a four-thread pool, cached, and then
 * delivered on the main thread. A failed download or undecodable data ends with no callback at
 * all.
 */
package asia.jigong.jiying.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 轻量图片加载：内存缓存 + 线程池拉取 + 主线程回调。
 */
public final class ImageLoader {

    public interface Callback {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * The budget is 48*1024 units and sizeOf counts kilobytes, so the cache holds about 48 MB of
     * bitmaps; a 1080x720 ARGB_8888 image is 3,110,400 bytes, which is 3037 units.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(48 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageLoader() {}

    public static void load(String url, Callback cb) {
        if (url == null || url.isEmpty()) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) { cb.onBitmap(cached); return; }
        POOL.execute(() -> {
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Net.resolve(url)).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(12000);
                conn.setRequestProperty("User-Agent", "JiYing/1.0 (Android)");
                InputStream in = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
                // Only successful decodes are cached, so a URL that failed is fetched again on the
                // next call.
                if (bmp != null) CACHE.put(url, bmp);
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            if (bmp != null) {
                Bitmap result = bmp;
                MAIN.post(() -> cb.onBitmap(result));
            }
        });
    }
}
