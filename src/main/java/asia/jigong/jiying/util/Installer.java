/*
 * Drives each app's action button: label picks the text from install state, render styles the
 * button from that text, and bind wires the clicks. Remote apps go through UpdateCenter for
 * version checks, download and install, or are launched through the package manager. Local apps
 * keep their state in StateStore and are installed by a timed fake progress run, which updates
 * StateStore, redraws the button and notifies the caller.
 */
package asia.jigong.jiying.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import asia.jigong.jiying.R;
import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.data.StateStore;

import java.util.Random;

/**
 * 安装 / 打开 / 更新：联网应用（remote）经 UpdateCenter 下载安装包并安装；离线内置走本地模拟。
 */
public final class Installer {

    public interface OnStateChanged {
        void onChanged(AppItem app);
    }

    /** Shared by the fake download runs and cancel, so cancel removes their pending ticks. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Installer() {}

    /** 是否已装可打开 */
    public static boolean canOpen(Context ctx, AppItem app) {
        return StateStore.get(ctx).isInstalled(app.pkg);
    }

    /** 是否有可用更新 */
    public static boolean updatable(Context ctx, AppItem app) {
        // Only a remote app with a known catalog version can be updatable; the catalog version is
        // compared against whatever UpdateCenter reports as installed.
        return app.remote && app.ver != null
                && UpdateCenter.versionGreater(app.ver, UpdateCenter.installedVersion(ctx, app.pkg));
    }

    public static String label(Context ctx, AppItem app) {
        if (app.remote) {
            if (updatable(ctx, app)) return "更新";
            return UpdateCenter.isInstalled(ctx, app.pkg) ? "打开" : "下载";
        }
        // For local apps, not installed gives install, and installed with a flagged update not yet
        // applied gives update; anything else gives open.
        if (!StateStore.get(ctx).isInstalled(app.pkg)) return "安装";
        if (app.hasUpdate && !StateStore.get(ctx).isUpdated(app.pkg)) return "更新";
        return "打开";
    }

    public static void render(Context ctx, TextView btn, AppItem app) {
        String t = label(ctx, app);
        btn.setText(t);
        // Styling keys on the literal label text, so a new or renamed label in label() must be
        // matched here, or it falls to the neutral open style.
        if ("安装".equals(t) || "下载".equals(t)) {
            btn.setBackground(Ui.clickable(ctx, Ui.solid(ctx, ctx.getColor(R.color.brand), 8)));
            btn.setTextColor(0xFFFFFFFF);
        } else if ("更新".equals(t)) {
            btn.setBackground(Ui.clickable(ctx, Ui.outline(ctx, Color.TRANSPARENT, ctx.getColor(R.color.brand), 8, 1)));
            btn.setTextColor(ctx.getColor(R.color.brand));
        } else {
            btn.setBackground(Ui.clickable(ctx, Ui.outline(ctx, Color.TRANSPARENT, ctx.getColor(R.color.divider), 8, 1)));
            btn.setTextColor(ctx.getColor(R.color.text_secondary));
        }
    }

    public static void bind(Context ctx, TextView btn, AppItem app, OnStateChanged cb) {
        render(ctx, btn, app);
        // Clearing the tag drops any tick Runnable that an earlier startFakeDownload stored on
        // this button.
        btn.setTag(null);
        btn.setOnClickListener(v -> {
            if (app.remote) {
                if (updatable(ctx, app)) {
                    UpdateCenter.downloadAndInstall(ctx, app, btn, null);
                } else if (UpdateCenter.isInstalled(ctx, app.pkg)) {
                    launch(ctx, app);
                } else {
                    openOfficial(ctx, app, btn);
                }
                return;
            }
            // This is the same rule as label(): installed with no pending update means the button
            // shows open, so the click only shows a toast and launches nothing.
            boolean opened = canOpen(ctx, app) && !(app.hasUpdate && !StateStore.get(ctx).isUpdated(app.pkg));
            if (opened) {
                Toast.makeText(ctx, "正在启动 " + app.name, Toast.LENGTH_SHORT).show();
                return;
            }
            startFakeDownload(ctx, btn, app, cb);
        });
    }

    /** 用「系统包管理」的启动入口打开已安装应用（联网应用的「打开」） */
    public static void launch(Context ctx, AppItem app) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(app.pkg);
        if (i == null) {
            Toast.makeText(ctx, "找不到启动入口：" + app.name, Toast.LENGTH_SHORT).show();
            return;
        }
        // NEW_TASK is added because ctx may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(ctx, "打开失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 有安装包地址或包名时交给 UpdateCenter 下载安装，否则提示 */
    public static void openOfficial(Context ctx, AppItem app) {
        openOfficial(ctx, app, null);
    }

    public static void openOfficial(Context ctx, AppItem app, android.widget.TextView btn) {
        // The download goes ahead when either an APK URL or a package name is present; only when
        // both are null or empty does it stop with a toast.
        if ((app.apkUrl == null || app.apkUrl.isEmpty()) && (app.pkg == null || app.pkg.isEmpty())) {
            Toast.makeText(ctx, "该应用暂未抓到官方安装包，稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        UpdateCenter.downloadAndInstall(ctx, app, btn, null);
    }

    public static void startFakeDownload(Context ctx, TextView btn, AppItem app, OnStateChanged cb) {
        final Random rnd = new Random();
        btn.setEnabled(false);
        btn.setGravity(Gravity.CENTER);
        // This is decided once at the start: the run is an update only when the app is already
        // installed and flagged hasUpdate. That choice fixes the progress wording and whether
        // markUpdated runs.
        final boolean isUpdate = app.hasUpdate && StateStore.get(ctx).isInstalled(app.pkg);
        // Single-element arrays let the anonymous Runnable change the percentage and post itself
        // again.
        final int[] pct = {0};
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() {
            @Override public void run() {
                // Each tick adds 4 to 11 percent every 110 ms, so finishing takes 10 to 25 ticks,
                // about 1.1 to 2.75 seconds; the final value can pass 100 but is never shown.
                pct[0] += 4 + rnd.nextInt(8);
                if (pct[0] >= 100) {
                    StateStore.get(ctx).setInstalled(app.pkg, true);
                    if (isUpdate) StateStore.get(ctx).markUpdated(app.pkg);
                    btn.setEnabled(true);
                    render(ctx, btn, app);
                    Toast.makeText(ctx, app.name + (isUpdate ? " 更新完成" : " 安装完成"), Toast.LENGTH_SHORT).show();
                    if (cb != null) cb.onChanged(app);
                } else {
                    btn.setText((isUpdate ? "更新中 " : "下载中 ") + pct[0] + "%");
                    MAIN.postDelayed(tick[0], 110);
                }
            }
        };
        // The pending tick is stored as the button's tag so that cancel can find it.
        btn.setTag(tick[0]);
        MAIN.postDelayed(tick[0], 110);
    }

    public static void cancel(View btn) {
        Object t = btn.getTag();
        if (t instanceof Runnable) {
            MAIN.removeCallbacks((Runnable) t);
        }
    }
}
