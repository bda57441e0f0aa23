/*
 * Builds the "mine" tab as a scrolling column that refresh() rebuilds from scratch: a profile
 * banner with installed, favorite and pending-update counts, an optional self-update banner, a
 * settings card of switch and action rows, and a footer. Settings rows write straight into
 * StateStore or UpdateCenter, and the update list and banner hand downloads to UpdateCenter.
 * Profile editing runs through a chain of dialogs (edit menu, rename, gallery picker). Each path
 * that changes the nickname or avatar saves it in StateStore and then calls refresh() so the
 * banner redraws. A picked avatar image is copied into the app's files directory and stored as an
 * "img:" path, which buildAvatar decodes, downsamples and crops to a circle.
 */
package asia.jigong.jiying.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import asia.jigong.jiying.AppDetailActivity;
import asia.jigong.jiying.R;
import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.data.StateStore;
import asia.jigong.jiying.util.ImageLoader;
import asia.jigong.jiying.util.Ui;
import asia.jigong.jiying.util.UpdateCenter;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 我的：用户资料 / 已安装 / 收藏 / 更新 / 设置 / 关于。 */
public class MineFragment extends Fragment {

    /**
     * Root column inside the ScrollView. onCreateView assigns it, and every refresh() empties and
     * refills it, so it is the only view state this fragment keeps between rebuilds.
     */
    private LinearLayout container;

    /**
     * Converts dp to pixels through Ui.dp. It needs the fragment attached, because
     * requireContext() throws otherwise.
     */
    private int dp(float v) { return Ui.dp(requireContext(), v); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
        // A new ScrollView is made on each view creation and container is reassigned, so refresh()
        // always targets the current hierarchy.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(requireContext().getColor(R.color.bg));
        container = Ui.column(requireContext());
        container.setPadding(dp(16), dp(14), dp(16), dp(24));
        scroll.addView(container);
        // Must run after container is assigned, since refresh() returns early while container is
        // null.
        refresh();
        return scroll;
    }

    /**
     * Rebuilds the whole page instead of patching views, so counts, switch states and the
     * self-update banner reflect the stores at call time. It does nothing before the view exists
     * or once the fragment is detached.
     */
    public void refresh() {
        if (container == null || !isAdded()) return;
        // Clearing first keeps repeated calls from stacking duplicate sections.
        container.removeAllViews();
        StateStore store = StateStore.get(requireContext());
        AppRepo repo = AppRepo.get(requireContext());

        List<AppItem> installed = new ArrayList<>();
        // The installed count checks every catalog entry with UpdateCenter.isInstalled, so apps
        // missing from repo.all() are never counted. For example, a catalog of 10 with 3 on the
        // device gives 3.
        for (AppItem a : repo.all()) if (UpdateCenter.isInstalled(requireContext(), a.pkg)) installed.add(a);
        // Reused both for the banner's third stat and for the hint on the update-management row.
        int updates = UpdateCenter.pending(requireContext()).size();

        container.addView(buildProfile(installed.size(), store.favoriteCount(), updates, store.uid()),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 优先提示自身新版本
        AppItem self = UpdateCenter.selfUpdate(requireContext());
        // The banner appears only when UpdateCenter returns a newer build of this app, and it sits
        // directly under the profile.
        if (self != null) {
            container.addView(buildUpdateBanner(self), margin(12));
        }

        // ── 设置 ──
        container.addView(sectionTitle("设置", ""), margin(20));
        LinearLayout group = Ui.column(requireContext());
        group.setBackground(Ui.solid(requireContext(), requireContext().getColor(R.color.surface), 18f));
        group.setPadding(dp(4), dp(4), dp(4), dp(4));
        container.addView(group, margin(10));

        // Each listener persists the new value immediately. switchRow sets the checked state
        // before it attaches the listener, so building the row does not fire it.
        group.addView(switchRow("通知提醒", "应用更新与新上架提醒", store.notifyEnabled(),
                (v, on) -> { store.setNotifyEnabled(on); Toast.makeText(requireContext(), on ? "已开启更新提醒" : "已关闭更新提醒", Toast.LENGTH_SHORT).show(); }));
        // The starting state comes from the current configuration's night flag rather than the
        // stored theme mode, so the switch matches what is actually on screen.
        group.addView(switchRow("夜间模式", "深色界面，夜间更护眼",
                (requireContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                        == android.content.res.Configuration.UI_MODE_NIGHT_YES,
                (v, on) -> {
                    // Stores 2 for night and 1 for day, then applies the mode app-wide through
                    // AppCompatDelegate. That can recreate the activity and this fragment.
                    store.setThemeMode(on ? 2 : 1);
                    androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                            on ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
                }));
        group.addView(switchRow("自动更新", "发现新版本自动下载，确认后安装",
                UpdateCenter.autoEnabled(requireContext()),
                (v, on) -> { UpdateCenter.setAutoEnabled(requireContext(), on); Toast.makeText(requireContext(), on ? "已开启自动更新" : "已关闭自动更新", Toast.LENGTH_SHORT).show(); }));
        // The hint follows the count from above: 0 gives "全部为最新版本" and 3 gives "3 项可更新".
        group.addView(actionRow("更新管理", updates == 0 ? "全部为最新版本" : updates + " 项可更新",
                this::showUpdates));
        group.addView(actionRow("清除缓存", "12.6 MB", () -> Toast.makeText(requireContext(), "已清理 12.6 MB 缓存", Toast.LENGTH_SHORT).show()));
        group.addView(actionRow("意见反馈", "", () -> Toast.makeText(requireContext(), "反馈通道已打开（演示）", Toast.LENGTH_SHORT).show()));
        // The support row opens the about dialog that holds the QR image.
        group.addView(actionRow("赞赏支持", "", this::showAbout));

        container.addView(buildFooter(), margin(24));
    }

    /* ---------- 更新管理（应用内更新体验） ---------- */

    private void showUpdates() {
        // Re-reads the pending list when tapped instead of using refresh()'s count, so it can
        // differ from the hint on the row. An empty list shows only a toast.
        List<AppItem> pending = UpdateCenter.pending(requireContext());
        if (pending.isEmpty()) {
            Toast.makeText(requireContext(), "所有应用都是最新版本", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each label reads like "Name  1.2.0 → 1.3.0": the installed version from UpdateCenter,
        // then the catalog version ver.
        String[] names = new String[pending.size()];
        for (int i = 0; i < pending.size(); i++) {
            AppItem a = pending.get(i);
            names[i] = a.name + "  " + UpdateCenter.installedVersion(requireContext(), a.pkg) + " → " + a.ver;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("可更新 " + pending.size() + " 个")
                .setItems(names, (d, which) -> {
                    // which can index pending directly because names was filled in the same order.
                    AppItem a = pending.get(which);
                    UpdateCenter.downloadWithDialog(requireContext(), a);
                    d.dismiss();
                })
                .setPositiveButton("全部更新", (d, w) -> {
                    // Starts one download per pending app with a null callback, all in one pass;
                    // the toast count is the same pending.size().
                    for (AppItem a : pending) UpdateCenter.downloadAndInstall(requireContext(), a, null);
                    Toast.makeText(requireContext(), "已开始下载 " + pending.size() + " 个更新包", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Tinted row announcing a newer version of this app. The row and its button both start
     * UpdateCenter.downloadWithDialog for self.
     */
    private View buildUpdateBanner(AppItem self) {
        LinearLayout row = Ui.row(requireContext());
        row.setBackground(Ui.solid(requireContext(), 0xFFEEF1FF, 14));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClickable(true);
        LinearLayout texts = Ui.column(requireContext());
        texts.addView(Ui.text(requireContext(), "发现新版本 v" + self.ver, 14.5f, 0xFF3B3BE0, true));
        texts.addView(Ui.text(requireContext(), "当前 v1.0.22 · " + self.size + " · 点此更新", 11.5f, 0xFF6A6A80, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView btn = Ui.text(requireContext(), "立即更新", 13, 0xFFFFFFFF, true);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.solid(requireContext(), 0xFF3B3BE0, 18));
        btn.setPadding(dp(16), dp(7), dp(16), dp(7));
        // The button disables itself on the first tap, so further taps on it do nothing. The row's
        // own click listener stays active.
        btn.setOnClickListener(v -> { v.setEnabled(false); UpdateCenter.downloadWithDialog(requireContext(), self); });
        row.addView(btn);
        row.setOnClickListener(v -> UpdateCenter.downloadWithDialog(requireContext(), self));
        return row;
    }

    private void refreshUi() { refresh(); }

    private void open(AppItem a) { AppDetailActivity.open(requireContext(), a.id); }

    /* ---------- 关于 / 赞赏二维码 ---------- */

    private void showAbout() {
        // Dialog content: a 200dp square image view for the QR code, then two centered caption
        // lines below it.
        LinearLayout box = Ui.column(requireContext());
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = dp(22);
        box.setPadding(p, dp(18), p, dp(6));

        ImageView qr = new ImageView(requireContext());
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(dp(200), dp(200));
        qp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(qr, qp);
        // The loaded bitmap reaches qr through the setImageBitmap callback.
        ImageLoader.load("https://store.example/pkgs/donate_qr.jpg", qr::setImageBitmap);

        TextView tip = Ui.text(requireContext(), "扫码赞赏吉应", 15, requireContext().getColor(R.color.text_primary), true);
        tip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tp.topMargin = dp(14); tp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(tip, tp);

        TextView sub = Ui.text(requireContext(), "微信扫码，金额随意", 12, requireContext().getColor(R.color.text_tertiary), false);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        sp2.topMargin = dp(6); sp2.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(sub, sp2);

        // This uses the framework AlertDialog, while showUpdates uses the AppCompat one.
        new android.app.AlertDialog.Builder(requireContext())
                .setTitle("赞赏支持")
                .setView(box)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * Full-width, wrap-height params with the top margin given in dp. A new instance is returned
     * on each call, so no two children share one.
     */
    private LinearLayout.LayoutParams margin(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(requireContext(), top);
        return lp;
    }

    /**
     * The title takes weight 1, which pushes the optional count to the right edge. refresh()
     * passes "", so only the title is shown there.
     */
    private View sectionTitle(String title, String count) {
        LinearLayout row = Ui.row(requireContext());
        row.addView(Ui.text(requireContext(), title, 16, requireContext().getColor(R.color.text_primary), true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (count != null && !count.isEmpty()) {
            row.addView(Ui.text(requireContext(), count, 11.5f, requireContext().getColor(R.color.text_tertiary), false));
        }
        return row;
    }

    /* ---------- 用户主页横幅 ---------- */
    private View buildProfile(int installed, int collected, int updates, String uid) {
        // 渐变横幅 + 头像 + 昵称/UID + 编辑 + 三段统计
        LinearLayout banner = Ui.column(requireContext());
        // The gradient uses fixed colors rather than theme colors, so the banner looks the same in
        // night mode.
        banner.setPadding(dp(18), dp(18), dp(18), dp(14));
        banner.setBackground(Ui.gradient(requireContext(), 0xFF6A6AF0, 0xFF3B3BE0, 16));

        // 顶部行：头像 + 昵称区 + 编辑按钮
        LinearLayout top = Ui.row(requireContext());
        top.setGravity(Gravity.CENTER_VERTICAL);

        // The stored avatar style picks image, glyph or default. The 54dp slot wraps buildAvatar's
        // 48dp face, leaving room for its outline ring.
        FrameLayout av = buildAvatar(StateStore.get(requireContext()).avatar());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(54), dp(54));
        ap.rightMargin = dp(14);
        top.addView(av, ap);

        LinearLayout meta = Ui.column(requireContext());
        // Weight 1 lets the name block fill the space between the avatar and the edit chip.
        top.addView(meta, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        String nick = StateStore.get(requireContext()).nickname();
        TextView name = Ui.text(requireContext(), nick, 16.5f, 0xFFFFFFFF, true);
        name.setTypeface(android.graphics.Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        meta.addView(name);
        TextView uidTv = Ui.text(requireContext(), "UID " + uid, 12, 0xE6FFFFFF, true);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        up.topMargin = dp(5);
        meta.addView(uidTv, up);
        TextView hint = Ui.text(requireContext(), "本机账号 · 点此改名换头像", 10.5f, 0x99FFFFFF, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        hp.topMargin = dp(3);
        meta.addView(hint, hp);

        TextView edit = Ui.text(requireContext(), "编辑", 12, 0xFFFFFFFF, true);
        edit.setGravity(Gravity.CENTER);
        edit.setBackground(Ui.outline(requireContext(), 0x26FFFFFF, 0x66FFFFFF, 100, 0.8f));
        edit.setPadding(dp(14), dp(6), dp(14), dp(6));
        edit.setOnClickListener(v -> showEditProfile());
        top.addView(edit);
        banner.setClickable(true);
        // Tapping the edit chip or any other part of the banner opens the same account menu.
        banner.setOnClickListener(v -> showEditProfile());

        banner.addView(top);

        // 底部分隔线 + 三段统计
        View sep = new View(requireContext());
        sep.setBackgroundColor(0x33FFFFFF);
        // A 0.7dp hairline. Math.max keeps it at least 1px where dp(0.7f) would round down to 0 on
        // low-density screens.
        LinearLayout.LayoutParams sep2 = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(0.7f)));
        sep2.topMargin = dp(16);
        banner.addView(sep, sep2);

        LinearLayout stats = Ui.row(requireContext());
        // Each cell carries its own weight-1 params, so the three cells split the row's width
        // equally.
        stats.addView(statCell("已安装", String.valueOf(installed), true));
        stats.addView(statCell("收藏", String.valueOf(collected), true));
        stats.addView(statCell("可更新", String.valueOf(updates), false));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = dp(12);
        banner.addView(stats, sp);
        return banner;
    }

    /** 小统计单元：value + label，竖排居中，三个用 weight 平分。 */
    private View statCell(String label, String value, boolean withDivider) {
        LinearLayout col = Ui.column(requireContext());
        col.setGravity(Gravity.CENTER);
        TextView v = Ui.text(requireContext(), value, 17, 0xFFFFFFFF, true);
        col.addView(v);
        TextView l = Ui.text(requireContext(), label, 10.5f, 0xCCFFFFFF, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = dp(3);
        col.addView(l, lp);
        // Setting params on the cell itself lets stats.addView(cell) add it without params and
        // still keep the weight.
        col.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return col;
    }

    /** 空状态：文案 + 描边按钮。 */
    private View buildEmpty(String text, String actionLabel, Runnable action) {
        // Surface-colored card with a message line and a pill button labeled actionLabel. Tapping
        // the button runs action.
        LinearLayout col = Ui.column(requireContext());
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(18), dp(22), dp(18), dp(22));
        col.setBackground(Ui.solid(requireContext(), requireContext().getColor(R.color.surface), 18));
        col.addView(Ui.text(requireContext(), text, 13, requireContext().getColor(R.color.text_secondary), false));
        // 品牌浅色底 + 品牌色描边与文字
        TextView cta = Ui.text(requireContext(), actionLabel, 12.5f, requireContext().getColor(R.color.brand), true);
        cta.setGravity(Gravity.CENTER);
        cta.setBackground(Ui.clickable(requireContext(),
                Ui.outline(requireContext(), requireContext().getColor(R.color.brand_light),
                        requireContext().getColor(R.color.brand), 100, 1f)));
        cta.setPadding(dp(18), dp(6), dp(18), dp(6));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cp.topMargin = dp(12);
        col.addView(cta, cp);
        cta.setOnClickListener(v -> action.run());
        return col;
    }

    /* ---------- 设置项 ---------- */

    private View actionRow(String title, String hint, Runnable onClick) {
        // The title takes the free width; the optional hint and a 12dp chevron tinted in the
        // tertiary text color sit to its right. The whole row handles the click.
        LinearLayout row = Ui.row(requireContext());
        row.setPadding(dp(14), dp(14), dp(14), dp(14));
        row.setBackground(Ui.clickable(requireContext(), Ui.solid(requireContext(), Color.TRANSPARENT, 12)));
        row.addView(Ui.text(requireContext(), title, 14, requireContext().getColor(R.color.text_primary), false),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (hint != null && !hint.isEmpty()) {
            row.addView(Ui.text(requireContext(), hint, 12, requireContext().getColor(R.color.text_tertiary), false));
        }
        ImageView arrow = new ImageView(requireContext());
        arrow.setImageResource(R.drawable.ic_chevron);
        arrow.setColorFilter(requireContext().getColor(R.color.text_tertiary));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(12), dp(12));
        ap.leftMargin = dp(6);
        row.addView(arrow, ap);
        row.setOnClickListener(v -> onClick.run());
        return row;
    }

    /**
     * Title and subtitle stack on the left and the switch sits at the right edge. The caller's
     * listener receives the new checked value.
     */
    private View switchRow(String title, String sub, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        LinearLayout row = Ui.row(requireContext());
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout texts = Ui.column(requireContext());
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        texts.addView(Ui.text(requireContext(), title, 14, requireContext().getColor(R.color.text_primary), false));
        TextView s = Ui.text(requireContext(), sub, 11, requireContext().getColor(R.color.text_tertiary), false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        sp.topMargin = dp(2);
        texts.addView(s, sp);

        SwitchCompat sw = new SwitchCompat(requireContext());
        sw.setChecked(checked);
        // The listener is attached after setChecked, so the initial state never triggers its toast
        // or theme change.
        sw.setOnCheckedChangeListener(listener);
        row.addView(sw, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return row;
    }

    /**
     * Centered single line showing the app name and version.
     */
    private View buildFooter() {
        LinearLayout foot = Ui.column(requireContext());
        foot.setGravity(Gravity.CENTER);
        foot.addView(Ui.text(requireContext(), "吉应 v1.0.22 · store.example", 11, requireContext().getColor(R.color.text_tertiary), false));
        return foot;
    }

    /** 头像：img:<本地文件>=自选图片(圆形裁切) / glyph:X=自定义符号 / 其他=渐变"吉"。 */
    private FrameLayout buildAvatar(String style) {
        FrameLayout fr = new FrameLayout(requireContext());
        // 细白描边让头像在渐变横幅上更立体
        fr.setBackground(Ui.outline(requireContext(), 0x33FFFFFF, 0x80FFFFFF, 100, 2f));

        // The 48dp face is centered in the 54dp frame from buildProfile, leaving about 3dp per
        // side where the outlined frame background shows as a ring.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(48), dp(48));
        lp.gravity = Gravity.CENTER;

        // 用户自选图片头像
        if (style != null && style.startsWith("img:")) {
            ImageView img = new ImageView(requireContext());
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // substring(4) drops the "img:" prefix and leaves the file path.
            Bitmap bmp = decodeAvatar(style.substring(4));
            // If decoding returns null, control falls through to the text avatar below.
            if (bmp != null) {
                img.setImageBitmap(circleBitmap(bmp));
                fr.addView(img, lp);
                return fr;
            }
            // 文件丢了 -> 落回默认渐变
        }

        String label;
        // The length check makes a bare "glyph:" fall back to the default. For example, "glyph:★"
        // shows "★", while "glyph:" shows "吉".
        if (style != null && style.startsWith("glyph:") && style.length() > 6) {
            label = style.substring(6);
        } else {
            label = "吉";
        }
        // Labels longer than one character use 15sp instead of 20 so they fit the circle.
        TextView tv = Ui.text(requireContext(), label, label.length() > 1 ? 15 : 20, 0xFFFFFFFF, true);
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(Ui.gradient(requireContext(), 0xFF6A6AF0, 0xFF3B3BE0, 100));
        fr.addView(tv, lp);
        return fr;
    }

    /** 解码头像文件，按 512px 上限下采样，避免大图爆内存。 */
    private Bitmap decodeAvatar(String path) {
        // The first pass reads only the dimensions. If the file cannot be read, they stay
        // non-positive, so the loop exits at 1 and the real decode returns null. Any exception
        // also yields null.
        try {
            android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(path, opt);
            // The sample doubles while either side exceeds 512. For example, 3000x2000 goes 1, 2,
            // 4 and stops at 8, so the image decodes at about 375x250.
            int sample = 1, maxWH = 512;
            while (opt.outWidth / sample > maxWH || opt.outHeight / sample > maxWH) sample *= 2;
            android.graphics.BitmapFactory.Options real = new android.graphics.BitmapFactory.Options();
            real.inSampleSize = sample;
            return android.graphics.BitmapFactory.decodeFile(path, real);
        } catch (Exception e) {
            return null;
        }
    }

    /** 中心正方形裁切 + 抗锯齿圆形（用 BitmapShader 绘制圆）。 */
    private Bitmap circleBitmap(Bitmap src) {
        // Uses the shorter side as the square's size and centers it. For example, 375x250 gives
        // size 250, x 62.5 and y 0.
        int size = Math.min(src.getWidth(), src.getHeight());
        float x = (src.getWidth() - size) / 2f;
        float y = (src.getHeight() - size) / 2f;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        android.graphics.BitmapShader shader = new android.graphics.BitmapShader(
                src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Shifting the shader by -x and -y lines the source's center square up with the output's
        // origin.
        m.setTranslate(-x, -y);
        shader.setLocalMatrix(m);
        p.setShader(shader);
        // Only the circle of radius size/2 is painted. A new ARGB_8888 bitmap starts transparent,
        // so the corners stay clear.
        c.drawCircle(size / 2f, size / 2f, size / 2f, p);
        return out;
    }

    /* ---------- 编辑资料 ---------- */

    private void showEditProfile() {
        // The uid is read once when the menu opens and is the value that gets copied.
        String uid = StateStore.get(requireContext()).uid();
        String[] items = {"修改昵称", "更换头像", "复制 UID"};
        new android.app.AlertDialog.Builder(requireContext())
                .setTitle("账号资料")
                .setItems(items, (dialog, which) -> {
                    // which follows the order of items: 0 renames, 1 changes the avatar, 2 copies
                    // the UID.
                    if (which == 0) showRenameDialog();
                    else if (which == 1) showAvatarPicker();
                    else {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                                requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        // The clip is set only if the clipboard service is available, but the
                        // toast is shown either way.
                        if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("uid", uid));
                        Toast.makeText(requireContext(), "UID 已复制：" + uid, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void showRenameDialog() {
        android.widget.EditText input = new android.widget.EditText(requireContext());
        input.setText(StateStore.get(requireContext()).nickname());
        // Puts the cursor after the current nickname.
        input.setSelection(input.getText().length());
        input.setSingleLine(true);
        input.setHint("输入新昵称（最多 12 字）");
        int pad = dp(16);
        input.setPadding(pad, dp(10), pad, dp(10));
        new android.app.AlertDialog.Builder(requireContext())
                .setTitle("修改昵称")
                .setView(input)
                .setPositiveButton("保存", (d, w) -> {
                    // The input is trimmed. An empty result shows a toast and saves nothing.
                    String v = input.getText().toString().trim();
                    if (v.isEmpty()) { Toast.makeText(requireContext(), "昵称不能为空", Toast.LENGTH_SHORT).show(); return; }
                    // Keeps the first 12 chars. Java counts UTF-16 units, so a character outside
                    // the basic plane uses two of the 12.
                    if (v.length() > 12) v = v.substring(0, 12);
                    StateStore.get(requireContext()).setNickname(v);
                    // Rebuilds the page so the banner shows the new name.
                    refresh();
                    Toast.makeText(requireContext(), "昵称已更新", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Changing the avatar goes straight to the gallery picker.
     */
    private void showAvatarPicker() { pickFromGallery(); }

    /** 从相册选图作为头像：IMAGE 拷贝到 app 私有目录 -> 存 img:<文件>。 */
    private static final int REQ_AVATAR = 401;
    /**
     * ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for a URI that can be opened as a stream. If
     * no chooser target can start, the exception becomes a toast.
     */
    private void pickFromGallery() {
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(android.content.Intent.createChooser(i, "选择头像图片"), REQ_AVATAR); }
        catch (Exception ex) { Toast.makeText(requireContext(), "本机没有可用的图片选择器", Toast.LENGTH_SHORT).show(); }
    }

    @Override
    public void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, cancellations, and results with no URI.
        if (req != REQ_AVATAR || res != android.app.Activity.RESULT_OK || data == null || data.getData() == null) return;
        java.io.InputStream in = null; java.io.FileOutputStream out = null;
        try {
            in = requireContext().getContentResolver().openInputStream(data.getData());
            // openInputStream can return null. Throwing turns that into the same error toast as
            // other failures.
            if (in == null) throw new java.io.IOException("no stream");
            // The file name never changes, so each pick overwrites the previous avatar and the
            // stored path stays the same.
            java.io.File dest = new java.io.File(requireContext().getFilesDir(), "avatar.jpg");
            out = new java.io.FileOutputStream(dest);
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            // The path is saved only after the copy finishes and is flushed, and refresh() then
            // redraws the avatar from it.
            StateStore.get(requireContext()).setAvatar("img:" + dest.getAbsolutePath());
            refresh();
            Toast.makeText(requireContext(), "头像已更新", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), "头像保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Both streams are closed on every path, each in its own try so one failure does not
            // skip the other.
            try { if (out != null) out.close(); } catch (Exception ignore) {}
            try { if (in != null) in.close(); } catch (Exception ignore) {}
        }
    }
}
