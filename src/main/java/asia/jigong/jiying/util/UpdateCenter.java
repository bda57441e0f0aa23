/*
 * Installs and updates the catalog's remote apps. Installed versions come from the
 * PackageManager. A download fetches the app's APK over HTTP into the app's files on a background
 * thread, reporting progress either on a button or in a dialog, then writes it into a
 * PackageInstaller session and commits it, so Android's installer takes over and the package
 * broadcast follows. Without the user's permission to install, the file is kept, the settings
 * page is opened, and retryPendingInstall hands it over on the next resume. The auto-update switch
 * is a saved preference.
 */
package asia.jigong.jiying.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

import asia.jigong.jiying.BuildConfig;
import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.data.AppRepo;

/** 联网应用的版本比对、下载与安装，以及自身更新和自动更新。 */
public final class UpdateCenter {

    /**
     * ok is true only when the APK was downloaded and committed to an install session; it is false
     * on failure and while install permission is still pending.
     */
    public interface OnDone { void onDone(boolean ok); }

    /**
     * Percent from 0 to 100, or 0 throughout when the server sends no length.
     */
    private interface OnProgress { void onProgress(int pct); }

    /**
     * At most two downloads run at once; further ones queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Progress, results, toasts and dialog changes are posted here, since download runs on POOL
     * threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String SP = "jiying_update";

    /** 因缺少安装权限而暂存、待 onResume 时重试的安装包。 */
    private static Context pendingCtx;
    /**
     * Holds a single file: a second download that also lacks permission replaces the first.
     */
    private static File pendingApk;

    private UpdateCenter() {}

    /**
     * A package whose versionName is missing yields "" and still counts as installed.
     */
    public static boolean isInstalled(Context ctx, String pkg) {
        return installedVersion(ctx, pkg) != null;
    }

    /** 已安装的 versionName；未安装为 null。 */
    public static String installedVersion(Context ctx, String pkg) {
        // A null or empty package name is never installed.
        if (pkg == null || pkg.isEmpty()) return null;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(pkg, 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            // getPackageInfo throws for a package that is not installed, which maps to null.
            return null;
        }
    }

    /** 点分版本 a 是否高于 b："1.0.10" > "1.0.9"；b 为 null（未安装）时为 false。 */
    public static boolean versionGreater(String a, String b) {
        // A null a also gives false, so catalog entries without ver never count as updates.
        if (a == null || b == null) return false;
        String[] x = a.split("\\."), y = b.split("\\.");
        // The shorter version is padded with zeros, so "1.2" equals "1.2.0"; the first differing
        // part decides. "1.0.10" vs "1.0.9": 1 and 0 match, then 10 > 9.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static int num(String s) {
        // Keeps only a part's leading digits: "3beta" gives 3, "rc1" gives 0.
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    /** 目录中比已装版本更新的联网应用。 */
    public static List<AppItem> pending(Context ctx) {
        List<AppItem> out = new ArrayList<>();
        for (AppItem a : AppRepo.get(ctx).all()) {
            // Only remote entries count, and an uninstalled app has a null version, so this lists
            // updates, not new installs.
            if (a.remote && versionGreater(a.ver, installedVersion(ctx, a.pkg))) out.add(a);
        }
        return out;
    }

    /** 目录中本应用的更高版本；没有则 null。 */
    public static AppItem selfUpdate(Context ctx) {
        for (AppItem a : AppRepo.get(ctx).all()) {
            // Matches this build's own application id and compares against its versionName; the
            // first matching entry is returned.
            if (BuildConfig.APPLICATION_ID.equals(a.pkg)
                    && versionGreater(a.ver, BuildConfig.VERSION_NAME)) return a;
        }
        return null;
    }

    public static boolean autoEnabled(Context ctx) {
        // The switch is off until setAutoEnabled turns it on.
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getBoolean("auto", false);
    }

    public static void setAutoEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putBoolean("auto", on).apply();
    }

    /** 开启自动更新时，下载全部可更新的应用并交给系统安装。 */
    public static void autoRun(Context ctx) {
        if (!autoEnabled(ctx)) return;
        // Each pending app starts its own download; with no button or callback, results surface
        // only through toasts and the system installer.
        for (AppItem a : pending(ctx)) downloadAndInstall(ctx, a, null);
    }

    /** 目录里有本应用的新版本时弹窗提示。 */
    public static void promptSelfUpdate(Context ctx) {
        AppItem self = selfUpdate(ctx);
        // With no newer self version, nothing is shown; "稍后" just closes the dialog.
        if (self == null) return;
        new AlertDialog.Builder(ctx)
                .setTitle("发现新版本 v" + self.ver)
                .setMessage(self.whatsnew)
                .setPositiveButton("立即更新", (d, w) -> downloadWithDialog(ctx, self))
                .setNegativeButton("稍后", null)
                .show();
    }

    /** 下载并在对话框里显示进度。 */
    public static void downloadWithDialog(Context ctx, AppItem app) {
        // Not cancelable, so the dialog stays up until the download ends; it is dismissed on both
        // success and failure.
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("下载 " + app.name + " " + app.ver)
                .setMessage("已下载 0%")
                .setCancelable(false)
                .show();
        download(ctx, app, pct -> dialog.setMessage("已下载 " + pct + "%"), ok -> dialog.dismiss());
    }

    public static void downloadAndInstall(Context ctx, AppItem app, OnDone cb) {
        downloadAndInstall(ctx, app, null, cb);
    }

    /** 下载并安装；btn 不为空时在按钮上显示进度，结束后按状态重绘。 */
    public static void downloadAndInstall(Context ctx, AppItem app, TextView btn, OnDone cb) {
        // Disabled while running so another tap cannot start a second download of the same file.
        if (btn != null) btn.setEnabled(false);
        download(ctx, app, pct -> { if (btn != null) btn.setText("下载中 " + pct + "%"); }, ok -> {
            // Installer.render draws the button again from the app's state, replacing the progress
            // text.
            if (btn != null) { btn.setEnabled(true); Installer.render(ctx, btn, app); }
            if (cb != null) cb.onDone(ok);
        });
    }

    private static void download(Context ctx, AppItem app, OnProgress progress, OnDone done) {
        // The application context outlives any Activity; it is also the one install uses and may
        // store as pendingCtx.
        Context c = ctx.getApplicationContext();
        // Without an apkUrl the APK is fetched from the server's path for the package name.
        String url = (app.apkUrl != null && !app.apkUrl.isEmpty()) ? app.apkUrl : Net.API_BASE + "/apk/" + app.pkg;
        File dir = new File(c.getFilesDir(), "apks");
        // The file is named by package and version, so downloading the same version again
        // overwrites it.
        File apk = new File(dir, app.pkg + "-" + app.ver + ".apk");
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                dir.mkdirs();
                conn = (HttpURLConnection) new URL(Net.resolve(url)).openConnection();
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "JiYing/1.0 (Android)");
                // Error statuses throw into the catch, which deletes the file and shows the
                // failure toast.
                if (conn.getResponseCode() >= 400) throw new IOException("HTTP " + conn.getResponseCode());
                long total = conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    copy(in, out, got -> {
                        // Computed in long: 5 MB of 20 MB gives 25. With an unknown length (-1) it
                        // stays 0. One post goes out per chunk read.
                        int pct = total > 0 ? (int) (got * 100 / total) : 0;
                        MAIN.post(() -> progress.onProgress(pct));
                    });
                }
                // install runs inside the main-thread post, so its copy into the session and its
                // toasts happen on the main thread.
                MAIN.post(() -> done.onDone(install(c, apk)));
            } catch (Exception e) {
                // Removes a partial file so no truncated APK is left behind.
                apk.delete();
                MAIN.post(() -> {
                    Toast.makeText(c, "下载失败：" + app.name + "，请检查网络", Toast.LENGTH_SHORT).show();
                    done.onDone(false);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /** 把 in 全部写入 out，每写一块把累计字节数交给 copied。 */
    private static void copy(InputStream in, OutputStream out, LongConsumer copied) throws IOException {
        byte[] buf = new byte[16384];
        long got = 0;
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // Passes the running total, not the chunk size, so callers can compute a percentage
            // directly.
            copied.accept(got += n);
        }
    }

    /** 交给系统安装器；没有安装权限时暂存并打开授权页，返回 false。 */
    private static boolean install(Context c, File apk) {
        // Without the "install unknown apps" permission the APK is kept for retryPendingInstall
        // and the settings page for this package is opened.
        if (!c.getPackageManager().canRequestPackageInstalls()) {
            pendingCtx = c;
            pendingApk = apk;
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + c.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the settings screen cannot be started, the APK stays pending anyway.
            try { c.startActivity(i); } catch (Exception ignored) { }
            Toast.makeText(c, "请允许吉应安装应用，返回后继续安装", Toast.LENGTH_LONG).show();
            return false;
        }
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        try {
            // A full-install session; the single APK is written as one entry named after the file.
            int id = pi.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = s.openWrite(apk.getName(), 0, apk.length())) {
                    copy(in, out, got -> { });
                    // fsync makes the written bytes durable before the session is committed.
                    s.fsync(out);
                }
                // The session id is the request code, so each session gets its own PendingIntent.
                // The status intent is limited to this package, and FLAG_MUTABLE lets the
                // installer add its result extras.
                PendingIntent status = PendingIntent.getBroadcast(c, id,
                        new Intent("asia.jigong.jiying.INSTALL_STATUS").setPackage(c.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                s.commit(status.getIntentSender());
            }
            // True means handed to the system, not installed; the outcome arrives as the
            // INSTALL_STATUS broadcast.
            return true;
        } catch (Exception e) {
            Toast.makeText(c, "安装失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** 暂存的安装包在获得授权后（onResume）重新交给系统安装器。 */
    public static void retryPendingInstall() {
        // Does nothing until the user has granted the permission, leaving the file pending for a
        // later resume.
        if (pendingApk == null || !pendingCtx.getPackageManager().canRequestPackageInstalls()) return;
        File apk = pendingApk;
        // Cleared before install so a repeated resume does not submit the same file twice; if
        // permission is missing again, install stores it again.
        pendingApk = null;
        install(pendingCtx, apk);
    }
}
