package asia.jigong.jiying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;

import asia.jigong.jiying.adapter.AppAdapters;
import asia.jigong.jiying.data.AppRepo;

public class ListsTest extends StoreTestBase {

    @Test
    public void homeRowShowsTheAppAndATapOpensItsDetail() {
        MainActivity a = startLoaded();
        List<String> shown = texts(screen(a));
        assertTrue(shown.contains("轻记笔记"));
        assertTrue(shown.contains(" 4.7 · 8.4 MB · 128.6万 下载"));

        click(screen(a), "轻记笔记");
        assertOpenedDetail(a, "lightnote");
    }

    @Test
    public void rankNumbersCountFromTheStartNumber() {
        MainActivity a = startLoaded();
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        AppAdapters.RankAdapter adapter = new AppAdapters.RankAdapter(app -> { });
        list.setAdapter(adapter);
        adapter.setStartNumber(21);
        adapter.submit(AppRepo.get(a).ranked("game"));
        ((FrameLayout) a.findViewById(android.R.id.content)).addView(list);
        shadowOf(a.getMainLooper()).idle();

        List<String> shown = texts(list);
        assertEquals("21", shown.get(0));
        assertEquals("像素快跑", shown.get(1));
        assertTrue(shown.contains("22"));
        assertTrue(shown.indexOf("象棋残局") > shown.indexOf("22"));
    }
}
