/*
 * One app of the catalog, as AppRepo parses it from the server's JSON. Remote apps carry an icon
 * URL and an APK URL and are installed through UpdateCenter; local ones are drawn from glyph, c1
 * and c2 and installed by Installer's simulated run, with hasUpdate flagging a pending update.
 */
package asia.jigong.jiying.data;

import java.util.ArrayList;
import java.util.List;

/** 应用条目：展示字段 + 安装所需字段。 */
public class AppItem {

    public String id, name, dev, cat, size, downloads, ver, updated, whatsnew, desc, pkg;
    public String homepage, sourceType, updatedAt, glyph, c1, c2, iconUrl, apkUrl;
    public double rating, sizeMb;
    public long downloadsNum;
    public int hotScore;
    public boolean remote, hasUpdate;
    public List<String> tags = new ArrayList<>();

    /** 评分人数的展示文本，按下载量估算为其 2%。 */
    public String ratingCountText() {
        return formatCount(downloadsNum / 50) + " 人评分";
    }

    /** 12345 → "1.2万"，123456789 → "1.2亿"，不足一万原样。 */
    public static String formatCount(long n) {
        if (n >= 100_000_000L) return trim(n / 100_000_000.0) + "亿";
        if (n >= 10_000L) return trim(n / 10_000.0) + "万";
        return String.valueOf(n);
    }

    private static String trim(double v) {
        String s = String.format(java.util.Locale.ROOT, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }
}
