/*
 * Persists the app's small local state in one private SharedPreferences file, behind a single
 * lazily created instance. String sets (installed, updated and favorite packages) are stored as
 * one comma-joined string per key. read decodes that string and write re-encodes it, so each
 * mutator reads, changes and rewrites the whole set. Plain values (uid, nickname, avatar, theme,
 * notify flag, refresh time) use typed keys directly. Search history is a newline-joined list
 * capped at eight entries.
 */
package asia.jigong.jiying.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** 简单持久化：已安装集合、收藏、用户 ID、昵称、头像、主题、通知开关与搜索历史。 */
public class StateStore {

    private static final String SP = "jiying_state";
    private static StateStore instance;
    private final SharedPreferences sp;

    public static synchronized StateStore get(Context ctx) {
        // Stores the application context so the static instance does not hold the caller's
        // Activity; once the instance exists, later ctx arguments are ignored.
        if (instance == null) instance = new StateStore(ctx.getApplicationContext());
        return instance;
    }

    private StateStore(Context ctx) {
        sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 逗号分隔存储的字符串集合。 */
    private Set<String> read(String key) {
        String raw = sp.getString(key, "");
        // LinkedHashSet keeps stored order and drops duplicates and empty pieces, so "a,,b,a"
        // reads back as [a, b]; an absent key or empty string gives an empty set.
        Set<String> s = new LinkedHashSet<>();
        if (raw != null && !raw.isEmpty()) {
            for (String x : raw.split(",")) if (!x.isEmpty()) s.add(x);
        }
        return s;
    }

    private void write(String key, Set<String> s) {
        StringBuilder sb = new StringBuilder();
        for (String x : s) {
            if (sb.length() > 0) sb.append(',');
            sb.append(x);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate read already sees the new set.
        sp.edit().putString(key, sb.toString()).apply();
    }

    public boolean isInstalled(String pkg) { return read("installed").contains(pkg); }

    public void setInstalled(String pkg, boolean installed) {
        Set<String> s = read("installed");
        // Adding a package already present keeps its original position; removing one that is
        // absent leaves the set as it was but still rewrites it.
        if (installed) s.add(pkg); else s.remove(pkg);
        write("installed", s);
    }

    public int installedCount() { return read("installed").size(); }

    /** 稳定的 8 位纯数字账号，仅生成一次。 */
    public String uid() {
        String u = sp.getString("uid", "");
        // Any stored value that is not exactly eight digits, including the empty default, is
        // replaced by a newly generated one.
        if (u != null && u.matches("\\d{8}")) return u;
        // nextInt(90000000) yields 0 to 89999999, so the result spans 10000000 to 99999999 and
        // always has eight digits.
        String fresh = String.valueOf(10000000 + new Random().nextInt(90000000));
        sp.edit().putString("uid", fresh).apply();
        return fresh;
    }

    public String nickname() {
        String n = sp.getString("nickname", "");
        return (n == null || n.trim().isEmpty()) ? "吉应用户" : n;
    }
    public void setNickname(String n) { sp.edit().putString("nickname", n == null ? "" : n.trim()).apply(); }

    /** 头像：未设置时返回默认的 "glyph:吉"。 */
    public String avatar() {
        String a = sp.getString("avatar", "");
        return (a == null || a.isEmpty()) ? "glyph:吉" : a;
    }
    public void setAvatar(String a) { sp.edit().putString("avatar", a == null ? "" : a).apply(); }

    /** 是否已标记为更新过。 */
    public boolean isUpdated(String pkg) { return read("updated").contains(pkg); }
    public void markUpdated(String pkg) { Set<String> s = read("updated"); s.add(pkg); write("updated", s); }

    /** 已安装包名的稳定顺序列表。 */
    public java.util.List<String> installedPkgs() {
        // Order is the insertion order kept by read, so a package removed and installed again
        // moves to the end.
        return new java.util.ArrayList<>(read("installed"));
    }

    // ---- 收藏 ----
    public boolean isFavorite(String pkg) { return read("fav").contains(pkg); }
    /** 切换收藏；返回新状态（已收藏 true）。 */
    public boolean toggleFavorite(String pkg) {
        Set<String> s = read("fav");
        boolean now;
        // With "x" absent it is added and true is returned; a second call removes it and returns
        // false.
        if (s.contains(pkg)) { s.remove(pkg); now = false; } else { s.add(pkg); now = true; }
        write("fav", s);
        return now;
    }
    public int favoriteCount() { return read("fav").size(); }
    public List<String> favoriteIds() { return new ArrayList<>(read("fav")); }

    // ---- 主题模式（默认 0）----
    public int themeMode() { return sp.getInt("theme_mode", 0); }
    public void setThemeMode(int mode) { sp.edit().putInt("theme_mode", mode).apply(); }

    // ---- 通知提醒（默认开启）----
    public boolean notifyEnabled() { return sp.getBoolean("notify", true); }
    public void setNotifyEnabled(boolean on) { sp.edit().putBoolean("notify", on).apply(); }

    // ---- 最近一次刷新（时间戳）----
    public long lastRefresh() { return sp.getLong("last_refresh", 0L); }
    /**
     * Until this runs once, lastRefresh returns its default of 0.
     */
    public void markRefresh() { sp.edit().putLong("last_refresh", System.currentTimeMillis()).apply(); }

    // ---- 最近搜索词（最多 8 个）----
    public List<String> searchHistory() {
        List<String> out = new ArrayList<>();
        String raw = sp.getString("history", "");
        if (raw != null && !raw.isEmpty()) for (String x : raw.split("\n")) if (!x.isEmpty()) out.add(x);
        return out;
    }
    public void addSearchHistory(String q) {
        if (q == null || q.trim().isEmpty()) return;
        List<String> h = searchHistory();
        // An existing equal query moves to the front instead of duplicating: with [a, b, c],
        // adding b gives [b, a, c]. The loop below then trims from the end to eight entries, so a
        // ninth distinct query evicts the one searched longest ago.
        h.remove(q);
        h.add(0, q);
        while (h.size() > 8) h.remove(h.size() - 1);
        sp.edit().putString("history", String.join("\n", h)).apply();
    }
    public void clearSearchHistory() { sp.edit().remove("history").apply(); }
}
