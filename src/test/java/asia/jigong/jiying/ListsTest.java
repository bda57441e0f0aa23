/*
 * Checks app lists against the loaded catalog through Robolectric and the StoreTestBase helpers.
 * One test reads a home row's name and facts line and taps it to open the detail. Another points
 * an AppIconView at a second app before the first app's remote icon arrives and checks the late
 * icon is dropped. A third checks that RankAdapter numbers rows from its start number. Reflection
 * reaches ImageLoader's private cache and AppIconView's private icon field.
 */
package asia.jigong.jiying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.LruCache;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import asia.jigong.jiying.adapter.AppAdapters;
import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.util.ImageLoader;
import asia.jigong.jiying.widget.AppIconView;

public class ListsTest extends StoreTestBase {

    @Test
    public void homeRowShowsTheAppAndATapOpensItsDetail() {
        MainActivity a = startLoaded();
        List<String> shown = texts(screen(a));
        assertTrue(shown.contains("轻记笔记"));
        // The facts line as RowHolder.bind builds it: leading space, rating, size, then the
        // formatted download count.
        assertTrue(shown.contains(" 4.7 · 8.4 MB · 128.6万 下载"));

        click(screen(a), "轻记笔记");
        assertOpenedDetail(a, "lightnote");
    }

    @Test
    public void iconViewShowedAnotherAppBeforeItsIconArrivedKeepsThatApp() throws Exception {
        Context a = RuntimeEnvironment.getApplication();
        AppRepo.get(a).loadRemote(a, null);
        waitFor(() -> AppRepo.get(a).isRemoteLoaded());
        // The private CACHE is read by reflection so it can be emptied, forcing a real icon fetch,
        // and then watched for that icon's arrival.
        Field cache = ImageLoader.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        @SuppressWarnings("unchecked")
        LruCache<String, ?> icons = (LruCache<String, ?>) cache.get(null);
        icons.evictAll();
        AppItem remote = AppRepo.get(a).byId("lightnote");
        AppIconView view = new AppIconView(a);
        view.setApp(remote);
        // The view switches apps while lightnote's icon is still loading.
        view.setApp(AppRepo.get(a).byId("jiansuan"));
        waitFor(() -> icons.get(remote.iconUrl) != null);
        // The sleep and the main looper idle let any main-thread delivery of the loaded icon run
        // before the check.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        Field icon = AppIconView.class.getDeclaredField("remoteIcon");
        icon.setAccessible(true);
        // A null remoteIcon shows the late lightnote icon was not applied to the view now showing
        // jiansuan.
        assertNull(icon.get(view));
    }

    @Test
    public void rankNumbersCountFromTheStartNumber() {
        MainActivity a = startLoaded();
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        AppAdapters.RankAdapter adapter = new AppAdapters.RankAdapter(app -> { });
        list.setAdapter(adapter);
        // setStartNumber and submit each redraw all rows, so their order here does not affect the
        // result.
        adapter.setStartNumber(21);
        adapter.submit(AppRepo.get(a).ranked("game"));
        ((FrameLayout) a.findViewById(android.R.id.content)).addView(list);
        shadowOf(a.getMainLooper()).idle();

        List<String> shown = texts(list);
        // Each row's rank text comes before its name, so the first two texts are the first row's
        // rank and name.
        assertEquals("21", shown.get(0));
        assertEquals("像素快跑", shown.get(1));
        assertTrue(shown.contains("22"));
        assertTrue(shown.indexOf("象棋残局") > shown.indexOf("22"));
    }
}
