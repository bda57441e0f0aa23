/*
 * Hosts the main screen: a header whose search pill opens SearchActivity, a frame holding four
 * tab fragments, and a bottom bar that switches tabs by showing and hiding fragments rather than
 * replacing them. All four fragments are added once in onCreate. selectTab toggles their
 * visibility and records the choice in a static field, so a recreated activity comes back on the
 * same tab. Package broadcasts and every onResume push a refresh into all tabs. Update prompts
 * wait until the repository's remote list is loaded, and each runs at most once per process,
 * guarded by static flags.
 */
package asia.jigong.jiying;

import android.graphics.Typeface;
import android.os.Bundle;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.data.StateStore;
import asia.jigong.jiying.ui.CategoryFragment;
import asia.jigong.jiying.ui.HomeFragment;
import asia.jigong.jiying.ui.MineFragment;
import asia.jigong.jiying.ui.RankFragment;
import asia.jigong.jiying.util.Ui;
import asia.jigong.jiying.util.UpdateCenter;

/**
 * 主页：顶部品牌搜索条 + 中部 Fragment 容器 + 底部四 Tab。
 * 包安装/卸载广播在 onStart 注册，onStop 注销。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tab indices double as positions in the fragments, icons and labels arrays, so they must stay
     * within 0..3.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_RANK = 1;
    public static final int TAB_CATEGORY = 2;
    public static final int TAB_MINE = 3;

    // 每次进程启动只提示/检查一次
    private static boolean selfPromptedThisLaunch = false;
    private static boolean autoCheckedThisLaunch = false;
    /**
     * Static, so it outlives recreate(): onCreate of the new instance reads it to return to the
     * previously selected tab.
     */
    private static int lastTab = TAB_HOME;

    /**
     * Generated at runtime in onCreate; every fragment transaction targets this container.
     */
    private int contentId;
    private final Fragment[] fragments = new Fragment[4];
    private final ImageView[] icons = new ImageView[4];
    private final TextView[] labels = new TextView[4];
    /**
     * -1 means no tab is selected yet, which lets the first selectTab call pass its same-tab check
     * and makes styleTabs grey out every tab.
     */
    private int currentTab = -1;
    private final android.content.BroadcastReceiver pkgReceiver =
            new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, android.content.Intent intent) {
                    // Any added, removed or replaced package refreshes all four tabs.
                    refreshLists();
                }
            };
    /**
     * Guards against registering twice and against unregistering when not registered.
     */
    private boolean pkgReceiverOn = false;
    private final android.os.Handler checkHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Counts delayed retries over the lifetime of this instance and is never reset, so this
     * counter allows at most 8 posted retries in total.
     */
    private int checkRetry = 0;

    @Override
    protected void onCreate(Bundle state) {
        // Must run before super.onCreate so AppCompat creates the activity under the chosen night
        // mode.
        applyTheme();
        super.onCreate(state);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(getColor(R.color.bg));
        root.setFitsSystemWindows(true);

        root.addView(buildHeader(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 56)));

        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        contentId = container.getId();
        // Zero height with weight 1 lets the container take whatever height the 56dp header and
        // 58dp bottom bar leave.
        root.addView(container, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(Ui.divider(this));
        root.addView(buildBottomBar(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 58)));

        setContentView(root);

        fragments[TAB_HOME] = new HomeFragment();
        fragments[TAB_RANK] = new RankFragment();
        fragments[TAB_CATEGORY] = new CategoryFragment();
        fragments[TAB_MINE] = new MineFragment();

        androidx.fragment.app.FragmentTransaction tx =
                getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 4; i++) {
            // Tags tab0 to tab3 identify the fragments in the manager; ones restored from a saved
            // state are replaced by the new ones.
            Fragment old = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (old != null) tx.remove(old);
            tx.add(contentId, fragments[i], "tab" + i);
        }
        // Committed synchronously so the fragments are already attached when selectTab's show/hide
        // transaction runs.
        tx.commitNowAllowingStateLoss();

        // Restores the tab from the static lastTab, which is TAB_HOME in a fresh process.
        selectTab(lastTab);

        // 远程列表首次拿到且非空时重建界面，保留当前 Tab。
        if (!AppRepo.get(this).isRemoteLoaded()) {
            // The callback is registered only while the remote list is not loaded; otherwise the
            // maybeCheckUpdates call in onResume handles update checks.
            AppRepo.get(this).loadRemote(this, (ok, size) -> {
                // Rebuilds only on a successful, non-empty load while the activity is still alive;
                // a failed or empty load leaves the current UI. The update check runs in every
                // case.
                if (ok && size > 0 && !isFinishing() && !isDestroyed()) {
                    int keep = currentTab >= 0 ? currentTab : lastTab;
                    recreateKeepingTab(keep);
                }
                maybeCheckUpdates();
            });
        }
    }

    /** 通知各 Tab 刷新列表。 */
    private void refreshLists() {
        // Each slot is cast to its concrete type; a null slot matches no branch and is skipped.
        for (Fragment f : fragments) {
            if (f instanceof HomeFragment) ((HomeFragment) f).refresh();
            else if (f instanceof RankFragment) ((RankFragment) f).refresh();
            else if (f instanceof CategoryFragment) ((CategoryFragment) f).refresh();
            else if (f instanceof MineFragment) ((MineFragment) f).refresh();
        }
    }

    private void maybeCheckUpdates() {
        // A delayed retry can fire after the activity is gone, so it returns first.
        if (isFinishing() || isDestroyed()) return;
        if (!AppRepo.get(this).isRemoteLoaded()) {
            // 列表未就绪时每秒重试，最多 8 次
            if (checkRetry++ < 8) checkHandler.postDelayed(this::maybeCheckUpdates, 1000);
            return;
        }
        // Each flag is set before its call, so the call is not repeated in this process even if it
        // fails.
        if (!selfPromptedThisLaunch) {
            selfPromptedThisLaunch = true;
            UpdateCenter.promptSelfUpdate(this);
        }
        if (!autoCheckedThisLaunch) {
            autoCheckedThisLaunch = true;
            UpdateCenter.autoRun(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!pkgReceiverOn) {
            android.content.IntentFilter f = new android.content.IntentFilter();
            f.addAction(android.content.Intent.ACTION_PACKAGE_ADDED);
            f.addAction(android.content.Intent.ACTION_PACKAGE_REMOVED);
            f.addAction(android.content.Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: URI, so without this scheme the filter would
            // match none of them.
            f.addDataScheme("package");
            registerReceiver(pkgReceiver, f);
            pkgReceiverOn = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pkgReceiverOn) {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; that case is ignored and the flag is cleared anyway.
            try { unregisterReceiver(pkgReceiver); }
            catch (IllegalArgumentException ignored) { }
            pkgReceiverOn = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the tabs reflect packages changed while the
        // receiver was off after onStop.
        UpdateCenter.retryPendingInstall();
        refreshLists();
        maybeCheckUpdates();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // ---- 顶部条：品牌 + 全局搜索入口 ----

    private View buildHeader() {
        // Horizontal row of logo, app name, and a rounded search pill that takes the remaining
        // width through weight 1.
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(getColor(R.color.surface));
        bar.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);

        // 品牌 logo
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_brand_logo);
        bar.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));

        TextView brand = Ui.text(this, R.string.app_name, 19,
                getColor(R.color.text_primary), true);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.leftMargin = Ui.dp(this, 8);
        bar.addView(brand, bp);

        LinearLayout searchBox = Ui.row(this);
        searchBox.setBackground(Ui.clickable(this, Ui.solid(this,
                getColor(R.color.surface_alt), 100)));
        searchBox.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 36), 1f);
        sp.leftMargin = Ui.dp(this, 12);
        bar.addView(searchBox, sp);

        ImageView searchIcon = new ImageView(this);
        searchIcon.setImageResource(R.drawable.ic_search);
        searchIcon.setColorFilter(getColor(R.color.text_tertiary));
        searchBox.addView(searchIcon, new LinearLayout.LayoutParams(
                Ui.dp(this, 16), Ui.dp(this, 16)));

        TextView hint = Ui.text(this, R.string.search_hint, 12.5f,
                getColor(R.color.text_tertiary), false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hp.leftMargin = Ui.dp(this, 6);
        searchBox.addView(hint, hp);

        // The pill is only an entry point; the real text input lives in SearchActivity.
        searchBox.setOnClickListener(v ->
                startActivity(new Intent(this, SearchActivity.class)));
        return bar;
    }

    // ---- 底部 Tab ----

    private View buildBottomBar() {
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(getColor(R.color.surface));

        // These locals hold resource ids and label strings; this.icons and this.labels are the
        // fields that receive the created views for styleTabs.
        int[] icons = new int[]{R.drawable.ic_tab_home, R.drawable.ic_tab_rank,
                R.drawable.ic_tab_category, R.drawable.ic_tab_mine};
        String[] labels = new String[]{"首页", "排行", "分类", "我的"};

        for (int i = 0; i < 4; i++) {
            final int idx = i;
            LinearLayout cell = Ui.column(this);
            cell.setGravity(Gravity.CENTER);
            bar.addView(cell, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

            ImageView iv = new ImageView(this);
            iv.setImageResource(icons[i]);
            cell.addView(iv, new LinearLayout.LayoutParams(
                    Ui.dp(this, 22), Ui.dp(this, 22)));
            this.icons[i] = iv;

            TextView tv = Ui.text(this, labels[i], 10.5f,
                    getColor(R.color.text_tertiary), false);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tp.topMargin = Ui.dp(this, 3);
            cell.addView(tv, tp);
            this.labels[i] = tv;

            // idx is a final copy of i, so each lambda captures its own tab index.
            cell.setOnClickListener(v -> selectTab(idx));
        }
        // currentTab is still -1 here, so every tab starts in the unselected style until selectTab
        // runs.
        styleTabs();
        return bar;
    }

    private void styleTabs() {
        for (int i = 0; i < 4; i++) {
            boolean on = (i == currentTab);
            // The selected tab gets the brand color and a bold label; the others get the tertiary
            // text color and normal weight.
            int color = getColor(on ? R.color.brand : R.color.text_tertiary);
            icons[i].setColorFilter(color);
            labels[i].setTextColor(color);
            labels[i].setTypeface(Typeface.create(Typeface.DEFAULT,
                    on ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    public void selectTab(int tab) {
        // Re-selecting the current tab does nothing, which also skips the MineFragment refresh
        // below.
        if (tab == currentTab) return;
        androidx.fragment.app.FragmentTransaction tx =
                getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 4; i++) {
            // Skips slots that are not filled.
            if (fragments[i] == null) continue;
            if (i == tab) tx.show(fragments[i]);
            else tx.hide(fragments[i]);
        }
        // Allowing state loss lets a tab switch commit even after state has been saved, at the
        // cost that the switch may not be restored.
        tx.commitAllowingStateLoss();
        currentTab = tab;
        // Stored statically so a recreate or a new instance in the same process opens on this tab.
        lastTab = tab;
        styleTabs();
        // The Mine tab is refreshed each time it becomes the shown tab.
        if (tab == TAB_MINE && fragments[TAB_MINE] instanceof MineFragment) {
            ((MineFragment) fragments[TAB_MINE]).refresh();
        }
    }

    /** 切到排行并应用筛选。 */
    public void openRankWithFilter(String builtinFilter) {
        // Switches first so the rank fragment is shown when its filter is applied.
        selectTab(TAB_RANK);
        Fragment f = fragments[TAB_RANK];
        if (f instanceof RankFragment) ((RankFragment) f).setFilter(builtinFilter);
    }

    // ---- 主题 ----

    /** 按用户偏好在创建视图前应用日夜间模式：0 跟随系统，2 深色，其余浅色。 */
    public void applyTheme() {
        int mode = StateStore.get(this).themeMode();
        int night;
        if (mode == 0) night = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        else if (mode == 2) night = AppCompatDelegate.MODE_NIGHT_YES;
        else night = AppCompatDelegate.MODE_NIGHT_NO;
        // Changes the global mode only when it differs, so repeated calls do not re-apply it.
        if (AppCompatDelegate.getDefaultNightMode() != night) AppCompatDelegate.setDefaultNightMode(night);
    }

    public void recreateKeepingTab(int tab) {
        // The new instance takes its tab from the static lastTab in onCreate; resetting currentTab
        // leaves this instance with no tab marked as selected before it is torn down.
        currentTab = -1;
        recreate();
    }
}
