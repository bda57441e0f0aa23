/*
 * Builds a scrolling detail screen for the single app whose id arrives in the launching Intent,
 * and closes at once if the repository has no such app. onCreate stacks the header, an info strip
 * pulled up over the header, the action row, screenshots, description, changelog, a facts table
 * and a related list into one vertical body. mainButton and favButton are kept as fields so
 * onResume and the Installer callback can refresh them later. Favorite status lives in StateStore
 * and is re-read for every label, and tapping a related row opens another instance of this screen
 * through open.
 */
package asia.jigong.jiying;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.jigong.jiying.adapter.AppAdapters;
import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.data.StateStore;
import asia.jigong.jiying.util.Installer;
import asia.jigong.jiying.util.Ui;
import asia.jigong.jiying.widget.AppIconView;
import asia.jigong.jiying.widget.MiniShotView;
import asia.jigong.jiying.widget.StarView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 应用详情页：头部 / 信息条 / 动作条 / 截图 / 简介 / 更新日志 / 应用信息 / 相关推荐。 */
public class AppDetailActivity extends AppCompatActivity {

    /**
     * Intent key shared by open, which writes the id, and onCreate, which reads it back.
     */
    public static final String EXTRA_ID = "app_id";

    /**
     * Set once in onCreate; it stays null only when onCreate bailed out, which is why onResume
     * checks it.
     */
    private AppItem app;
    /**
     * Shared by buildDesc's initial state and its toggle listener; onCreate never reads the saved
     * Bundle, so a recreated screen starts collapsed.
     */
    private boolean expanded = false;
    private TextView mainButton;   // 安装/打开
    private TextView favButton;    // ★ 收藏 · 切换

    /**
     * buildRelated also calls this, so each tapped recommendation stacks a fresh detail screen
     * above the current one.
     */
    public static void open(Context c, String id) {
        Intent i = new Intent(c, AppDetailActivity.class);
        i.putExtra(EXTRA_ID, id);
        c.startActivity(i);
    }

    /** 回到详情页时刷新按钮状态 */
    @Override protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first real button label comes from
        // Installer.render rather than the placeholder text set in buildActions.
        if (mainButton != null && app != null) Installer.render(this, mainButton, app);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When the lookup yields null the screen finishes before any view is built, so every
        // builder below can dereference app without checks.
        app = AppRepo.get(this).byId(getIntent().getStringExtra(EXTRA_ID));
        if (app == null) { finish(); return; }

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(getColor(R.color.bg));

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        LinearLayout body = Ui.column(this);
        scroll.addView(body);
        // Height 0 with weight 1 lets the ScrollView take all the remaining height of root, its
        // only child.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        body.addView(buildHeader());                        // 头部
        // The strip is added after the header so it draws over it; its -18dp top margin eats into
        // the header's 34dp bottom padding, leaving 16dp of brand color above the strip.
        body.addView(buildInfoStrip(), overlapTop());       // 信息条叠在头底
        // buildActions attaches its own LayoutParams to the row, and addView without params keeps
        // them.
        body.addView(buildActions());                       // 动作条
        body.addView(sectionLabel("应用截图"), marginTop(18));
        body.addView(buildShots(), marginTop(10));
        body.addView(sectionLabel("应用简介"), marginTop(18));
        body.addView(buildDesc());
        body.addView(sectionLabel("更新日志"), marginTop(18));
        body.addView(buildWhatsNew());
        body.addView(sectionLabel("应用信息"), marginTop(18));
        body.addView(buildFacts());
        body.addView(sectionLabel("相关推荐"), marginTop(18));
        body.addView(buildRelated());
        body.addView(Ui.spacer(this, 24));

        setContentView(root);
    }

    /** 便捷：带 topMargin 的 LayoutParams */
    private LinearLayout.LayoutParams marginTop(int dp) {
        // The dp value is converted through Ui.dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, dp);
        return lp;
    }
    /** 信息条：负 topMargin 叠到头部底部 */
    private LinearLayout.LayoutParams overlapTop() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The negative margin is what pulls the strip upward; the side margins inset it so the
        // header color shows on both sides.
        lp.topMargin = -Ui.dp(this, 18);
        lp.leftMargin = Ui.dp(this, 16);
        lp.rightMargin = Ui.dp(this, 16);
        return lp;
    }

    /** 头部：返回键 + 半透明底座图标 + 名称/开发者/评分 */
    private View buildHeader() {
        LinearLayout h = Ui.column(this);
        // The large bottom padding reserves the room that the info strip overlaps.
        h.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 34));
        h.setBackgroundColor(getColor(R.color.brand));

        LinearLayout top = Ui.row(this);
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(0xFFFFFFFF);
        back.setPadding(Ui.dp(this,4), Ui.dp(this,4), Ui.dp(this,4), Ui.dp(this,4));
        // finish only closes this screen, returning to whatever lies beneath, which may be an
        // earlier detail screen.
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,30), Ui.dp(this,30)));
        h.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 30)));

        h.addView(Ui.spacer(this, 10));

        LinearLayout iconPlate = new LinearLayout(this);   // 半透明图标底座
        iconPlate.setGravity(Gravity.CENTER);
        // The translucent white fill sits on the brand-colored header so the icon stands out as a
        // light plate.
        iconPlate.setBackground(Ui.solid(this, 0x2EFFFFFF, 26));
        iconPlate.setPadding(Ui.dp(this,6), Ui.dp(this,6), Ui.dp(this,6), Ui.dp(this,6));
        AppIconView icon = new AppIconView(this);
        icon.setApp(app);
        iconPlate.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this,84), Ui.dp(this,84)));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tlp.bottomMargin = Ui.dp(this, 14);
        h.addView(iconPlate, tlp);

        TextView name = Ui.text(this, app.name, 20, 0xFFFFFFFF, true);
        name.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        h.addView(name);

        // The category id is turned into a display name through the repository; the developer name
        // precedes it.
        TextView dev = Ui.text(this, app.dev + "  ·  " + AppRepo.get(this).categoryName(app.cat),
                12.5f, 0xD9FFFFFF, false);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        dlp.topMargin = Ui.dp(this, 5);
        h.addView(dev, dlp);

        LinearLayout rrow = Ui.row(this);
        StarView stars = new StarView(this);
        // The rating is narrowed to float for StarView, while the text beside it prints app.rating
        // unformatted.
        stars.setRating((float) app.rating, 0xFFFFFFFF, 0x55FFFFFF);
        rrow.addView(stars, new LinearLayout.LayoutParams(Ui.dp(this,62), Ui.dp(this,12)));
        rrow.addView(Ui.text(this, " " + app.rating + "  ·  " + app.ratingCountText(),
                12, 0xE6FFFFFF, false));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rlp.topMargin = Ui.dp(this, 8);
        h.addView(rrow, rlp);
        return h;
    }

    /** 信息条：评分 / 体积 / 下载 / 分级，四等分 */
    private View buildInfoStrip() {
        LinearLayout strip = Ui.row(this);
        strip.setBackground(Ui.solid(this, getColor(R.color.surface), 18));
        strip.setPadding(Ui.dp(this,6), Ui.dp(this,12), Ui.dp(this,6), Ui.dp(this,12));
        // Each entry is {label, value}; the loop shows index 1 as the large value above index 0 as
        // the small label. Downloads show a dash when downloadsNum is zero or negative, and the
        // age rating is a fixed string.
        String[][] cells = {
                {"评分", String.valueOf(app.rating)},
                {"体积", app.size},
                {"下载", app.downloadsNum > 0 ? app.downloads : "—"},
                {"分级", "3+"},
        };
        // Dividers go only between cells: with four cells, i = 0, 1, 2 add one each, giving three.
        for (int i = 0; i < cells.length; i++) {
            LinearLayout cell = Ui.column(this);
            cell.setGravity(Gravity.CENTER);
            cell.addView(Ui.text(this, cells[i][1], 14.5f, getColor(R.color.text_primary), true));
            TextView lab = Ui.text(this, cells[i][0], 10.5f, getColor(R.color.text_tertiary), false);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            ll.topMargin = Ui.dp(this, 3);
            cell.addView(lab, ll);
            // Width 0 with weight 1 splits the width equally among the four cells; each divider is
            // a fixed 1 pixel wide, not 1dp.
            strip.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (i < cells.length - 1) {
                View d = new View(this);
                d.setBackgroundColor(getColor(R.color.divider));
                strip.addView(d, new LinearLayout.LayoutParams(1, Ui.dp(this,22)));
            }
        }
        return strip;
    }

    /** 动作条：主按钮 + 收藏 */
    private View buildActions() {
        LinearLayout row = Ui.row(this);
        // Reuses the 14dp top margin from marginTop and adds 16dp on each side.
        LinearLayout.LayoutParams rlp = marginTop(14);
        rlp.leftMargin = Ui.dp(this, 16); rlp.rightMargin = Ui.dp(this, 16);
        row.setLayoutParams(rlp);

        // Placeholder text only; Installer.render in onResume replaces it.
        mainButton = Ui.text(this, "安装", 15, 0xFFFFFFFF, true);
        mainButton.setGravity(Gravity.CENTER);
        // 主按钮交给 Installer 处理，回调时刷新收藏状态
        Installer.bind(this, mainButton, app, state -> refreshFav());
        row.addView(mainButton, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));

        favButton = Ui.text(this, favLabel(), 13, getColor(R.color.brand), true);
        favButton.setGravity(Gravity.CENTER);
        favButton.setBackground(Ui.clickable(this,
                Ui.outline(this, getColor(R.color.surface), getColor(R.color.divider), 100, 1)));
        favButton.setOnClickListener(v -> {
            // toggleFavorite returns the new state for the toast, while the label is re-read from
            // the store through favLabel.
            boolean on = StateStore.get(this).toggleFavorite(app.id);
            favButton.setText(favLabel());
            Toast.makeText(this, on ? "已收藏到我的" : "已取消收藏", Toast.LENGTH_SHORT).show();
        });
        // The favorite button has a fixed 92dp width; the main button's weight 1 gives it all
        // remaining width.
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 46));
        flp.leftMargin = Ui.dp(this, 10);
        row.addView(favButton, flp);
        return row;
    }

    /**
     * Reads StateStore on every call instead of caching, so the label follows changes made
     * elsewhere.
     */
    private String favLabel() {
        return StateStore.get(this).isFavorite(app.id) ? "★ 已收藏" : "☆ 收藏";
    }
    /**
     * The null check matters because bind registers this callback before favButton is created; a
     * call arriving then would otherwise throw.
     */
    private void refreshFav() { if (favButton != null) favButton.setText(favLabel()); }

    /** 分区标题 */
    private View sectionLabel(String text) {
        LinearLayout row = Ui.column(this);
        row.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        row.addView(Ui.text(this, text, 16, getColor(R.color.text_primary), true));
        return row;
    }

    /** 横向截图：4 张竖版微缩屏 */
    private View buildShots() {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        // Four thumbnails share the app's two parsed colors; the index 0 to 3 is passed so each
        // one can be drawn differently.
        for (int i = 0; i < 4; i++) {
            MiniShotView shot = new MiniShotView(this);
            shot.setShot(Ui.color(app.c1), Ui.color(app.c2), i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 118), Ui.dp(this, 208));
            lp.rightMargin = Ui.dp(this, 10);
            row.addView(shot, lp);
        }
        // The rightMargin on the last shot plus the row's end padding leaves trailing space once
        // fully scrolled.
        hs.addView(row);
        return hs;
    }

    /** 简介：默认 3 行，点击展开 */
    private View buildDesc() {
        LinearLayout card = Ui.column(this);
        LinearLayout.LayoutParams clp = marginTop(8);
        clp.leftMargin = Ui.dp(this, 16); clp.rightMargin = Ui.dp(this, 16);
        card.setLayoutParams(clp);
        card.setBackground(Ui.solid(this, getColor(R.color.surface), 18));
        card.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,12));

        TextView desc = Ui.text(this, app.desc, 13.5f, getColor(R.color.text_secondary), false);
        desc.setLineSpacing(Ui.dp(this, 5), 1f);
        // expanded is false when onCreate calls this, so the text starts capped at three lines
        // with an end ellipsis.
        desc.setMaxLines(expanded ? Integer.MAX_VALUE : 3);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(desc);
        // The toggle listener works through this field; each call to buildDesc overwrites it.
        descText = desc;

        TextView toggle = Ui.text(this, expanded ? "收起" : "展开全部", 12.5f, getColor(R.color.brand), true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tlp.topMargin = Ui.dp(this, 10);
        card.addView(toggle, tlp);
        toggle.setOnClickListener(v -> {
            expanded = !expanded;
            descText.setMaxLines(expanded ? Integer.MAX_VALUE : 3);
            // Ellipsize is cleared when expanded so the full text shows, and END is restored when
            // collapsing back to three lines.
            descText.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
            toggle.setText(expanded ? "收起" : "展开全部");
        });
        return card;
    }
    /**
     * Assigned only in buildDesc and read only by its toggle listener.
     */
    private TextView descText;

    /** 更新日志 */
    private View buildWhatsNew() {
        LinearLayout card = Ui.column(this);
        LinearLayout.LayoutParams clp = marginTop(8);
        clp.leftMargin = Ui.dp(this, 16); clp.rightMargin = Ui.dp(this, 16);
        card.setLayoutParams(clp);
        card.setBackground(Ui.solid(this, getColor(R.color.surface), 18));
        card.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14));

        LinearLayout head = Ui.row(this);
        // Weight 1 on the version text pushes the update date to the right edge.
        head.addView(Ui.text(this, "版本 " + app.ver, 13, getColor(R.color.text_primary), true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(Ui.text(this, app.updated, 11.5f, getColor(R.color.text_tertiary), false));
        card.addView(head);

        TextView news = Ui.text(this, app.whatsnew, 13, getColor(R.color.text_secondary), false);
        news.setLineSpacing(Ui.dp(this, 5), 1f);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        nlp.topMargin = Ui.dp(this, 8);
        card.addView(news, nlp);
        return card;
    }

    /** 应用信息表格 */
    private View buildFacts() {
        LinearLayout tbl = Ui.column(this);
        LinearLayout.LayoutParams tlp = marginTop(8);
        tlp.leftMargin = Ui.dp(this, 16); tlp.rightMargin = Ui.dp(this, 16);
        tbl.setLayoutParams(tlp);
        tbl.setBackground(Ui.solid(this, getColor(R.color.surface), 18));
        tbl.setPadding(Ui.dp(this,14), Ui.dp(this,6), Ui.dp(this,14), Ui.dp(this,6));

        List<String[]> kv = new ArrayList<>();
        kv.add(new String[]{"开发者", app.dev});
        kv.add(new String[]{"版本", app.ver});
        kv.add(new String[]{"安装包", app.pkg});
        kv.add(new String[]{"体积", app.size});
        // 仅远程应用显示以下元数据
        if (app.remote) {
            kv.add(new String[]{"热度", app.hotScore + " / 100"});
            kv.add(new String[]{"下载统计", AppItem.formatCount(app.downloadsNum) + " 次"});
            // Source falls back in order: a non-empty homepage, else sourceType, else a default
            // label; for example a null homepage with a null sourceType shows the default.
            kv.add(new String[]{"来源", (app.homepage != null && !app.homepage.isEmpty()) ? app.homepage
                    : (app.sourceType != null ? app.sourceType : "官方源")});
            // A null timestamp becomes an empty cell rather than the text "null".
            kv.add(new String[]{"抓取更新", app.updatedAt == null ? "" : app.updatedAt});
        }
        // Tags are joined with " / ", so ["a", "b"] shows as "a / b".
        kv.add(new String[]{"应用标签", TextUtils.join(" / ", app.tags)});
        String[][] rows = kv.toArray(new String[0][]);
        for (int i = 0; i < rows.length; i++) {
            LinearLayout row = Ui.row(this);
            row.setPadding(0, Ui.dp(this,9), 0, Ui.dp(this,9));
            row.addView(Ui.text(this, rows[i][0], 12.5f, getColor(R.color.text_tertiary), false),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView val = Ui.text(this, rows[i][1], 12.5f, getColor(R.color.text_primary), false);
            val.setMaxLines(1);
            // Middle ellipsis keeps both ends of long single-line values, such as package names or
            // URLs, visible.
            val.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            row.addView(val);
            tbl.addView(row);
            // Dividers only between rows: five rows for local apps give four dividers, nine rows
            // for remote apps give eight.
            if (i < rows.length - 1) tbl.addView(Ui.divider(this));
        }
        return tbl;
    }

    /** 底部相关推荐 */
    private View buildRelated() {
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the outer ScrollView does all the scrolling and the list
        // simply sits inside the page.
        rv.setNestedScrollingEnabled(false);
        AppAdapters.RowAdapter ad = new AppAdapters.RowAdapter(a -> AppDetailActivity.open(this, a.id), false);
        // The related list is requested with a count argument of 3 and filled before the adapter
        // is attached.
        ad.submit(AppRepo.get(this).related(app, 3));
        rv.setAdapter(ad);
        LinearLayout wrap = Ui.column(this);
        wrap.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        wrap.addView(rv);
        // body.addView is called without params for this view, so its 8dp top margin must be set
        // here.
        wrap.setLayoutParams(marginTop(8));
        return wrap;
    }
}
