/*
 * Exercises SearchActivity and AppDetailActivity on top of a loaded catalog. Search covers
 * suggestions, live results and history. Detail covers favourites, the expandable description and
 * the simulated install flow for local apps, whose progress runs on main-looper timers that the
 * tests advance with idleFor.
 */
package asia.jigong.jiying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import asia.jigong.jiying.data.StateStore;
import asia.jigong.jiying.util.Installer;

public class SearchDetailTest extends StoreTestBase {


    @Test
    public void searchShowsResultsKeepsHistoryAndSuggestsOnAnEmptyQuery() {
        // The catalog must be loaded first, because the new SearchActivity reads the repo
        // singleton that MainActivity filled.
        startLoaded();
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        List<String> shown = texts(screen(s));
        assertTrue(shown.containsAll(List.of("热门搜索", "轻记笔记", "像素快跑")));
        // History is empty at the start, so its section is hidden while hot searches show.
        assertFalse(shown.contains("搜索历史"));

        EditText input = first(screen(s), EditText.class);
        input.setText("笔记");
        // The IME search action submits the query, replacing the suggestions with a count line and
        // the results.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(s.getMainLooper()).idle();
        shown = texts(screen(s));
        assertTrue(shown.containsAll(List.of("找到 1 个相关应用", "轻记笔记")));
        assertFalse(shown.contains("热门搜索"));

        // No submit follows, yet the empty-result message appears, so results follow the text as
        // typed. Only the submitted "笔记" ends up in the history.
        input.setText("zzz");
        assertNotNull(find(screen(s), "没有找到「zzz」，换个关键词试试"));

        // A blank query brings the suggestion view back, now with the history section.
        input.setText(" ");
        shadowOf(s.getMainLooper()).idle();
        shown = texts(screen(s));
        assertTrue(shown.containsAll(List.of("搜索历史", "笔记", "热门搜索")));
        assertEquals(List.of("笔记"), StateStore.get(s).searchHistory());
    }

    @Test
    public void detailTogglesFavouriteAndExpandsTheDescription() {
        startLoaded();
        AppDetailActivity d = detail("lightnote").get();
        List<String> shown = texts(screen(d));
        assertTrue(shown.containsAll(List.of("轻记笔记", "版本 2.1.0", "简算")));

        // The favourite button's label flips between ☆ and ★, and each tap writes the state to
        // StateStore.
        click(screen(d), "☆ 收藏");
        assertNotNull(find(screen(d), "★ 已收藏"));
        assertTrue(StateStore.get(d).isFavorite("lightnote"));
        click(screen(d), "★ 已收藏");
        assertFalse(StateStore.get(d).isFavorite("lightnote"));

        TextView desc = (TextView) find(screen(d), "随手记下想法、清单和日程。\n支持标签与全文搜索。\n数据只保存在本机。");
        // The description starts clipped to 3 lines. Expanding lifts the limit to
        // Integer.MAX_VALUE and shows a collapse label.
        assertEquals(3, desc.getMaxLines());
        click(screen(d), "展开全部");
        assertEquals(Integer.MAX_VALUE, desc.getMaxLines());
        assertNotNull(find(screen(d), "收起"));
    }

    @Test
    public void localAppInstallsUpdatesAndOpens() throws Exception {
        startLoaded();
        AppDetailActivity d = detail("jiansuan").get();
        // mainButton is private, so it is read through reflection and the same button object is
        // checked across each state.
        Field f = AppDetailActivity.class.getDeclaredField("mainButton");
        f.setAccessible(true);
        TextView button = (TextView) f.get(d);
        assertEquals("安装", button.getText().toString());

        // Each action runs on a timer, and five seconds of looper time are enough for it to
        // finish. The button then moves from install to update to open.
        button.performClick();
        shadowOf(d.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(StateStore.get(d).isInstalled("local.jiying.jiansuan"));
        assertEquals("简算 安装完成", ShadowToast.getTextOfLatestToast());
        assertEquals("更新", button.getText().toString());

        button.performClick();
        shadowOf(d.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(StateStore.get(d).isUpdated("local.jiying.jiansuan"));
        assertEquals("打开", button.getText().toString());

        // Opening a local app only shows a launch toast.
        button.performClick();
        assertEquals("正在启动 简算", ShadowToast.getTextOfLatestToast());

        // canju's install is cancelled right after it starts, so after the same five seconds its
        // package must not be recorded as installed.
        TextView other = (TextView) f.get(detail("canju").get());
        other.performClick();
        Installer.cancel(other);
        shadowOf(d.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(StateStore.get(d).isInstalled("local.jiying.canju"));
    }
}
