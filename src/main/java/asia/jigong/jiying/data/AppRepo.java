/*
 * Holds the catalog in memory behind one process-wide instance. It starts empty; loadRemote
 * fetches the catalog JSON from Net.API_BASE, replaces the lists and reports on the main thread
 * whether it worked and how many entries are new or changed. The queries (search, ranked,
 * related, categories) all work on that in-memory list.
 */
package asia.jigong.jiying.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import asia.jigong.jiying.util.Net;

/** 应用仓库：远程目录 + 检索 / 排行 / 分类。 */
public class AppRepo {

    /**
     * id is what AppItem.cat refers to; name is the label shown for it.
     */
    public static class Category {
        public final String id, name;
        public Category(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * ok false means the fetch or the parse failed, the lists are left as they were, and
     * changedCount is 0.
     */
    public interface OnLoaded { void onLoaded(boolean ok, int changedCount); }

    /**
     * Created lazily under get's class lock; the Context argument is not kept.
     */
    private static AppRepo instance;
    private List<AppItem> apps = new ArrayList<>();
    private List<Category> cats = new ArrayList<>();
    /** 每个 id 上次加载的原始 JSON，用来数出新增或变化的条目。 */
    private Map<String, String> raw = new HashMap<>();
    /**
     * Set only after a successful parse and never reset, so it stays true even if a later load
     * fails.
     */
    private boolean remoteLoaded = false;

    public static synchronized AppRepo get(Context ctx) {
        if (instance == null) instance = new AppRepo();
        return instance;
    }

    public boolean isRemoteLoaded() { return remoteLoaded; }

    public void loadRemote(Context ctx, OnLoaded cb) {
        Net.get(Net.API_BASE + "/catalog", (body, error) -> {
            int changed;
            try {
                // Rethrowing the network error sends it into the same catch as a parse failure, so
                // both report ok false.
                if (error != null) throw error;
                changed = parse(new JSONObject(body));
            } catch (Exception e) {
                if (cb != null) cb.onLoaded(false, 0);
                return;
            }
            // Only reached after parse returned, so remoteLoaded and the refresh stamp mark a
            // catalog that is actually in memory.
            remoteLoaded = true;
            StateStore.get(ctx).markRefresh();
            if (cb != null) cb.onLoaded(true, changed);
        });
    }

    /**
     * Builds all new lists locally and assigns the fields only at the end, so a missing required
     * key (categories, apps, id, name, a category's id or name) throws before anything changes.
     * Returns how many apps differ from the last load; on the first load every app counts.
     */
    private int parse(JSONObject root) throws Exception {
        List<Category> c = new ArrayList<>();
        JSONArray ca = root.getJSONArray("categories");
        for (int i = 0; i < ca.length(); i++) {
            JSONObject o = ca.getJSONObject(i);
            c.add(new Category(o.getString("id"), o.getString("name")));
        }
        List<AppItem> list = new ArrayList<>();
        Map<String, String> seen = new HashMap<>();
        int changed = 0;
        JSONArray aa = root.getJSONArray("apps");
        for (int i = 0; i < aa.length(); i++) {
            JSONObject o = aa.getJSONObject(i);
            AppItem a = new AppItem();
            a.id = o.getString("id");
            a.name = o.getString("name");
            a.dev = o.optString("dev");
            a.cat = o.optString("cat");
            a.rating = o.optDouble("rating", 0);
            a.size = o.optString("size");
            a.sizeMb = o.optDouble("sizeMb", 0);
            a.downloadsNum = o.optLong("downloadsNum");
            a.downloads = AppItem.formatCount(a.downloadsNum);
            // These fields fall back to null rather than optString's empty string; a null ver is
            // never treated as a newer version.
            a.ver = o.optString("ver", null);
            a.updated = o.optString("updated");
            a.whatsnew = o.optString("whatsnew");
            a.desc = o.optString("desc");
            a.pkg = o.optString("pkg");
            a.remote = o.optBoolean("remote");
            a.hotScore = o.optInt("hotScore");
            a.homepage = o.optString("homepage", null);
            a.sourceType = o.optString("sourceType", null);
            a.updatedAt = o.optString("updatedAt", null);
            JSONArray t = o.optJSONArray("tags");
            // tags is optional; a missing array leaves the empty list.
            for (int k = 0; t != null && k < t.length(); k++) a.tags.add(t.getString(k));
            a.glyph = o.optString("glyph");
            a.c1 = o.optString("c1", "#6D5BD0");
            a.c2 = o.optString("c2", "#2E9BFF");
            a.iconUrl = o.optString("iconUrl", null);
            a.apkUrl = o.optString("apkUrl", null);
            a.hasUpdate = o.optBoolean("hasUpdate");
            list.add(a);
            // The whole object's text is compared, so a change in any field counts, and an id not
            // seen last time counts as new; apps that vanished are not counted.
            String json = o.toString();
            if (!json.equals(raw.get(a.id))) changed++;
            seen.put(a.id, json);
        }
        cats = c;
        apps = list;
        raw = seen;
        return changed;
    }

    /**
     * Returns the live list. Each load assigns a new list rather than changing this one, so a
     * caller holding it keeps the older catalog.
     */
    public List<AppItem> all() { return apps; }

    /**
     * Linear scan; returns null when the id is not in the catalog, as before the first load.
     */
    public AppItem byId(String id) {
        for (AppItem a : apps) if (a.id.equals(id)) return a;
        return null;
    }

    /** 名称、开发者、标签包含关键词（不分大小写）；空词无结果。 */
    public List<AppItem> search(String q) {
        List<AppItem> out = new ArrayList<>();
        // Trimmed and lowercased with Locale.ROOT so matching does not depend on the device
        // locale; a blank query returns nothing.
        String k = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return out;
        for (AppItem a : apps) {
            boolean hit = a.name.toLowerCase(Locale.ROOT).contains(k)
                    || a.dev.toLowerCase(Locale.ROOT).contains(k);
            // A match in any one of name, developer or tags adds the app once.
            for (String t : a.tags) hit |= t.toLowerCase(Locale.ROOT).contains(k);
            if (hit) out.add(a);
        }
        return out;
    }

    /** 榜单："all" 全部，"app" 非游戏，"game" 游戏；按热度、再按下载量降序。 */
    public List<AppItem> ranked(String filter) {
        List<AppItem> out = new ArrayList<>();
        for (AppItem a : apps) {
            // Only cat "game" counts as a game; "all" or any other filter keeps every app.
            boolean game = "game".equals(a.cat);
            if ("app".equals(filter) && game) continue;
            if ("game".equals(filter) && !game) continue;
            out.add(a);
        }
        // Descending hotScore, ties broken by descending downloadsNum: score 90 comes before 80,
        // and between equal scores 1,200,000 downloads comes before 500,000. Collections.sort is
        // stable, so full ties keep catalog order.
        Collections.sort(out, (a, b) -> a.hotScore != b.hotScore
                ? Integer.compare(b.hotScore, a.hotScore) : Long.compare(b.downloadsNum, a.downloadsNum));
        return out;
    }

    /** 同分类的其他应用，按榜单顺序取前 n 个。 */
    public List<AppItem> related(AppItem app, int n) {
        List<AppItem> out = new ArrayList<>();
        // Walking the ranking yields related apps in rank order; the != check excludes the given
        // app only when it is the same object from this catalog.
        for (AppItem a : ranked("all")) {
            // A limit of zero or less returns an empty list.
            if (out.size() >= n) break;
            if (a != app && a.cat.equals(app.cat)) out.add(a);
        }
        return out;
    }

    public List<Category> categories() { return cats; }

    /**
     * Builds the full category list only to take its size.
     */
    public int countInCategory(String catId) { return byCategory(catId).size(); }

    public List<AppItem> byCategory(String catId) {
        List<AppItem> out = new ArrayList<>();
        for (AppItem a : apps) if (a.cat.equals(catId)) out.add(a);
        return out;
    }

    public String categoryName(String catId) {
        for (Category c : cats) if (c.id.equals(catId)) return c.name;
        // An unknown id falls back to the id itself, so a label is always returned.
        return catId;
    }
}
