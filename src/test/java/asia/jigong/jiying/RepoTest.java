/*
 * Checks AppRepo against the catalog the server serves: loading and change counting, then search,
 * ranking, related apps and categories. Each test starts from an empty repo because StoreTestBase
 * clears the singleton before it.
 */
package asia.jigong.jiying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.data.AppRepo;

public class RepoTest extends StoreTestBase {

    /**
     * Reduces apps to their ids so that order and content compare as plain lists.
     */
    private static List<String> ids(List<AppItem> apps) {
        List<String> out = new ArrayList<>();
        for (AppItem a : apps) out.add(a.id);
        return out;
    }

    /**
     * r starts at {-1, -1}. The callback writes {1 or 0, count}, and waitFor pumps the main looper
     * until r[0] is set. A first load here returns {1, 10}.
     */
    private static int[] load(AppRepo repo) {
        int[] r = {-1, -1};
        repo.loadRemote(RuntimeEnvironment.getApplication(), (ok, n) -> { r[0] = ok ? 1 : 0; r[1] = n; });
        waitFor(() -> r[0] >= 0);
        return r;
    }

    @Test
    public void catalogLoadsFromTheServerAndCountsOnlyChanges() {
        AppRepo repo = AppRepo.get(RuntimeEnvironment.getApplication());
        assertTrue(repo.all().isEmpty());
        assertFalse(repo.isRemoteLoaded());

        // The first load reports all 10 entries as changed. A second identical load reports 0, so
        // the count covers only changes, not entries seen.
        int[] first = load(repo);
        assertEquals(1, first[0]);
        assertEquals(10, first[1]);
        assertTrue(repo.isRemoteLoaded());
        AppItem note = repo.byId("lightnote");
        assertTrue(note.remote);
        assertEquals("com.example.lightnote", note.pkg);
        assertEquals("128.6万", note.downloads);
        // jiansuan is not marked remote, yet it carries an update after the load.
        assertFalse(repo.byId("jiansuan").remote);
        assertTrue(repo.byId("jiansuan").hasUpdate);

        assertEquals(0, load(repo)[1]);
    }

    @Test
    public void searchRankAndCategoryRules() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppRepo repo = AppRepo.get(ctx);
        load(repo);

        // Search trims and ignores case, since " NOTES " finds lightnote. Chinese keywords match
        // too, and a blank query gives an empty list.
        assertEquals(List.of("lightnote"), ids(repo.search(" NOTES ")));
        assertEquals(List.of("pixelrun"), ids(repo.search("方块")));
        assertEquals(List.of("beici"), ids(repo.search("英语")));
        assertTrue(repo.search("  ").isEmpty());

        assertEquals(List.of("lightnote", "pixelrun", "starmap", "moread", "canju", "jiansuan",
                "yunting", "beici", "linliao", "jiying"), ids(repo.ranked("all")));
        // game holds 2 apps and app holds 8, which together make up the 10 ranked under "all".
        // canju sits only in game.
        assertEquals(List.of("pixelrun", "canju"), ids(repo.ranked("game")));
        assertFalse(ids(repo.ranked("app")).contains("canju"));
        assertEquals(8, repo.ranked("app").size());

        // The limit is a cap, not a target: 3 asked yields the 2 related apps, and 1 cuts the list
        // to its first entry.
        assertEquals(List.of("jiansuan", "jiying"), ids(repo.related(repo.byId("lightnote"), 3)));
        assertEquals(List.of("jiansuan"), ids(repo.related(repo.byId("lightnote"), 1)));

        // Seven categories are listed even when empty, as shop counts 0.
        assertEquals(7, repo.categories().size());
        assertEquals(0, repo.countInCategory("shop"));
        assertEquals(List.of("starmap", "beici"), ids(repo.byCategory("study")));
        assertEquals("游戏", repo.categoryName("game"));
    }
}
