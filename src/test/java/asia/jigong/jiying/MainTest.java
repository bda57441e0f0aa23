/*
 * Drives MainActivity through Robolectric: header and tabs, the tab kept across recreate, banner
 * taps and rotation, rank and category filters, the package broadcast and pull-to-refresh. Two
 * tests hold Net's worker threads with latches, so the catalog arrives only when the test allows,
 * either after tabs are built or from a load the activity did not start. Reflection reaches Net's
 * private pool and SwipeRefreshLayout's private listener.
 */
package asia.jigong.jiying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.data.StateStore;
import asia.jigong.jiying.util.Net;
import asia.jigong.jiying.widget.BannerView;

public class MainTest extends StoreTestBase {

    @Test
    public void startShowsHeaderAndTabsAndKeepsTheTabOverRecreate() {
        ActivityController<MainActivity> c = startLoadedController();
        List<String> shown = texts(screen(c.get()));
        // Header, search hint and all four tab labels must be visible, with the home list title.
        assertTrue(shown.containsAll(List.of("吉应", "搜索应用、开发者、标签", "首页", "排行", "分类", "我的")));
        assertTrue(shown.contains("全部应用"));

        click(screen(c.get()), "搜索应用、开发者、标签");
        // Tapping the search box starts SearchActivity instead of searching in place.
        assertEquals(SearchActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        click(screen(c.get()), "排行");
        assertNotNull(find(screen(c.get()), "排行榜"));
        c.recreate();
        // After recreate there are still four fragments, not duplicates, and the rank tab stays
        // selected.
        assertEquals(4, c.get().getSupportFragmentManager().getFragments().size());
        assertNotNull(find(screen(c.get()), "排行榜"));
        assertEquals(null, find(screen(c.get()), "全部应用"));
    }

    /** Keeps Net's three threads busy, each until its latch opens. */
    private static void holdNet(CountDownLatch... latches) throws Exception {
        Field pool = Net.class.getDeclaredField("POOL");
        pool.setAccessible(true);
        // Each task blocks a pool thread on its latch; passing the same latch three times lets one
        // countDown release them all.
        for (CountDownLatch l : latches) ((ExecutorService) pool.get(null)).execute(() -> {
            try { l.await(); } catch (InterruptedException ignored) { }
        });
    }

    @Test
    public void homeWaitsForTheCatalogThenTheActivityIsRebuiltOnTheSameTab() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // With every thread held, the activity's catalog request waits in the queue, so the
        // loading text and a zero count show first.
        holdNet(hold, hold, hold);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(find(screen(c.get()), "正在从吉应服务器读取应用…"));
        assertNotNull(find(screen(c.get()), "0 款"));
        // The tab is switched while loading, so the category tab must fill in once the catalog
        // arrives.
        click(screen(c.get()), "分类");

        hold.countDown();
        waitFor(() -> AppRepo.get(c.get()).isRemoteLoaded());
        List<String> shown = texts(screen(c.get()));
        assertTrue(shown.contains("共 10 款"));
        assertTrue(shown.contains("实用工具"));
        assertFalse(shown.contains("正在从吉应服务器读取应用…"));
    }

    @Test
    public void tabsBuiltBeforeAnotherLoadShowTheCatalogOnResume() throws Exception {
        CountDownLatch first = new CountDownLatch(1), rest = new CountDownLatch(1);
        // first frees one thread, which runs the load queued just below before the activity's own
        // requests; those wait on rest.
        holdNet(first, rest, rest);
        AppRepo.get(RuntimeEnvironment.getApplication()).loadRemote(RuntimeEnvironment.getApplication(), null);
        // The activity builds its tabs while the catalog is not yet loaded, so only the resume
        // path can show the later data.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        first.countDown();
        waitFor(() -> AppRepo.get(c.get()).isRemoteLoaded());
        rest.countDown();
        c.pause().resume();
        shadowOf(c.get().getMainLooper()).idle();
        assertNotNull(find(screen(c.get()), "轻记笔记"));
        assertEquals(null, find(screen(c.get()), "正在从吉应服务器读取应用…"));
        click(screen(c.get()), "分类");
        assertTrue(texts(screen(c.get())).containsAll(List.of("共 10 款", "实用工具")));
    }

    private static void tap(BannerView banner) {
        // DOWN and UP with the same time and position count as a tap, not a drag or long press.
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void bannerShowsTheTopAppAndATapOpensItsDetail() {
        MainActivity a = startLoaded();
        BannerView banner = first(screen(a), BannerView.class);
        tap(banner);
        assertOpenedDetail(a, "lightnote");
    }

    @Test
    public void bannerRotatesFromNewPagesAndStartsAgainAfterStoppingWithoutPages() {
        MainActivity a = startLoaded();
        BannerView home = first(screen(a), BannerView.class);
        // Lets the home banner rotate for a while before setPages replaces its pages; the tap must
        // then hit the new single page.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(7300));
        String[] tapped = new String[1];
        home.setPages(List.of(new BannerView.Page("TOP 1", "简算", "", 0, 0, "jiansuan")),
                (page, i) -> tapped[0] = page.appId);
        tap(home);
        assertEquals("jiansuan", tapped[0]);

        BannerView banner = new BannerView(a);
        ((FrameLayout) a.findViewById(android.R.id.content)).addView(banner);
        // The new banner idles with no pages first; setPages and start must then get rotation
        // going.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(3700));
        BannerView.Page one = new BannerView.Page("1", "一", "", 0, 0, "one");
        BannerView.Page two = new BannerView.Page("2", "二", "", 0, 0, "two");
        banner.setPages(List.of(one, two), (page, i) -> tapped[0] = page.appId);
        banner.start();
        // After 3700 ms the banner is expected to have moved on from page "one", so the tap
        // reports "two".
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(3700));
        tap(banner);
        assertEquals("two", tapped[0]);
    }

    @Test
    public void rankFiltersAndOpenRankWithFilter() {
        MainActivity a = startLoaded();
        click(screen(a), "排行");
        click(screen(a), "游戏");
        List<String> shown = texts(screen(a));
        // The game filter shows only games, each with its rank number.
        assertTrue(shown.containsAll(List.of("1", "像素快跑", "2", "象棋残局")));
        assertFalse(shown.contains("轻记笔记"));

        a.selectTab(MainActivity.TAB_HOME);
        // openRankWithFilter switches from home to the rank tab with the app filter applied.
        a.openRankWithFilter("app");
        shadowOf(a.getMainLooper()).idle();
        shown = texts(screen(a));
        assertTrue(shown.contains("排行榜"));
        assertTrue(shown.contains("轻记笔记"));
        assertFalse(shown.contains("像素快跑"));
    }

    @Test
    public void categoryTabFiltersByCategoryAndSorts() {
        MainActivity a = startLoaded();
        click(screen(a), "分类");
        assertTrue(texts(screen(a)).containsAll(List.of("全部应用", "10 款", "学习教育", "2 款")));
        // The list of categories is expected not to include 购物.
        assertEquals(null, find(screen(a), "购物"));

        click(screen(a), "学习教育");
        // Sorting 学习教育 by size puts 背词 above 星图天文, and sorting by rating reverses them.
        click(screen(a), "体积");
        List<String> shown = texts(screen(a));
        assertFalse(shown.contains("轻记笔记"));
        assertTrue(shown.indexOf("背词") < shown.indexOf("星图天文"));
        click(screen(a), "评分");
        shown = texts(screen(a));
        assertTrue(shown.indexOf("星图天文") < shown.indexOf("背词"));
    }

    @Test
    public void packageBroadcastRefreshesTheTabs() {
        MainActivity a = startLoaded();
        assertEquals(0, Collections.frequency(texts(screen(a)), "打开"));
        // installAs gives the package an installed version 2.1.0; after ACTION_PACKAGE_ADDED
        // exactly one button must read "打开".
        installAs("com.example.lightnote", "2.1.0");
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.lightnote")));
        waitFor(() -> Collections.frequency(texts(screen(a)), "打开") == 1);
    }

    @Test
    public void pullToRefreshReloadsTheCatalog() throws Exception {
        MainActivity a = startLoaded();
        long before = StateStore.get(a).lastRefresh();
        SwipeRefreshLayout swipe = first(screen(a), SwipeRefreshLayout.class);
        // The private mListener is read by reflection and called directly, as a pull gesture
        // would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // A successful reload calls StateStore.markRefresh, so lastRefresh must move forward.
        assertTrue(StateStore.get(a).lastRefresh() > before);
    }
}
