/*
 * Builds UI pieces in code: dp conversion, rounded, gradient and outlined GradientDrawable
 * backgrounds, ripple wrappers, styled TextViews, LinearLayout rows and columns, spacers, dividers
 * and chips. Most helpers that take dp convert through dp, and chip combines text, pad, outline or
 * solid, and clickable into one pill label.
 */
package asia.jigong.jiying.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import asia.jigong.jiying.R;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * 封装 Helper — iOS 类比：UIToolKit（纯程序化 UI 的迷你工具集）。
 * 用 GradientDrawable + ColorStateList 拼出 iOS 风格的卡片、按钮、圆角、渐变。
 * Android 类比：把 .setBackgroundResource() 那些重复的 Drawable 逻辑收成一行调用。
 */
public final class Ui {

    private Ui() {}

    // ---------- 尺寸 ----------
    public static int dp(Context c, float v) {
        // The result is rounded to the nearest pixel, e.g. 8 dp at density 2.75 is 22 px, and 0.5
        // dp at density 1 is 1 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    // ---------- 颜色 ----------
    public static int color(String hex) { return Color.parseColor(hex); }

    // ---------- 形状 ----------
    /** 实心圆角矩形（卡片用） */
    public static GradientDrawable solid(Context c, int fillColor, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fillColor);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** 渐变圆角矩形（横幅/特色卡） */
    public static GradientDrawable gradient(Context c, int from, int to, float radiusDp) {
        // TL_BR runs the colors from the top-left corner to the bottom-right.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{from, to});
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** 描边圆角矩形（"更新"按钮等用） */
    public static GradientDrawable outline(Context c, int fillColor, int strokeColor,
                                           float radiusDp, float strokeDp) {
        GradientDrawable g = solid(c, fillColor, radiusDp);
        g.setStroke(dp(c, strokeDp), strokeColor);
        return g;
    }

    /** 按下反馈：把任意 Drawable 包成 iOS 风格的涟漪效果 */
    public static Drawable clickable(Context c, Drawable content) {
        ColorStateList ripple = ColorStateList.valueOf(c.getColor(R.color.ripple));
        // Passing null as the mask layer means no separate mask is used; the ripple color is the
        // single R.color.ripple value for every state.
        return new RippleDrawable(ripple, content, null);
    }

    // ---------- 文字 ----------
    public static TextView text(Context c, CharSequence s, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        // Keeps the current typeface family and only adds bold.
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setIncludeFontPadding(false);   // iOS 类比：lineHeight 紧凑
        return t;
    }

    public static TextView text(Context c, int resId, float sizeSp, int color, boolean bold) {
        // Resolves the string resource and delegates, so both overloads style the text the same
        // way.
        return text(c, c.getString(resId), sizeSp, color, bold);
    }

    // ---------- 布局 ----------
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** 创建 LinearLayout.LayoutParams（像素） */
    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }
    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    /** 给视图设置 padding（dp） */
    public static void pad(View v, int l, int t, int r, int b) {
        // Each side is converted through dp on its own, so rounding happens per side.
        v.setPadding(dp(v.getContext(), l), dp(v.getContext(), t),
                     dp(v.getContext(), r), dp(v.getContext(), b));
    }

    /** 给视图设置外边距（dp，仅 LinearLayout.LayoutParams） */
    public static void margins(View v, int l, int t, int r, int b) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        // Does nothing unless the view already has LinearLayout.LayoutParams, so it must be called
        // after setLayoutParams or after the view is added to a LinearLayout.
        if (p instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) p;
            Context c = v.getContext();
            lp.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
            v.setLayoutParams(lp);
        }
    }

    /** 纵向空白间隔（高度 dp，自动转 px） */
    public static View spacer(Context c, int hDp) {
        View v = new View(c);
        // The spacer fills the width and only its height is fixed.
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, hDp)));
        return v;
    }

    /** 横向空白间隔（宽度 dp） */
    public static View hSpacer(Context c, int wDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, wDp), MATCH_PARENT));
        return v;
    }

    /** 水平分割线（对标 UITableViewCell 的 separator） */
    public static View divider(Context c) {
        View d = new View(c);
        d.setBackgroundColor(c.getColor(R.color.divider));
        // Half a dp rounds to zero on densities below 1, e.g. 0.75 gives round(0.375)=0, so the
        // height is floored at 1 px to keep the line visible.
        d.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(c, 0.5f))));
        return d;
    }

    /** 胶囊标签。selected=true 为品牌色反选 */
    public static TextView chip(Context c, String text, boolean selected) {
        TextView t = text(c, text, 12.5f,
                selected ? c.getColor(R.color.brand) : c.getColor(R.color.text_secondary), selected);
        t.setGravity(Gravity.CENTER);
        pad(t, 12, 6, 12, 6);
        // A 100 dp radius is larger than half of a small label's height, so the ends render as a
        // full pill. The selected variant uses a light brand fill with brand-colored bold text.
        t.setBackground(clickable(c, selected
                ? outline(c, c.getColor(R.color.brand_light), c.getColor(R.color.brand), 100, 0)
                : solid(c, c.getColor(R.color.surface_alt), 100)));
        return t;
    }
}
