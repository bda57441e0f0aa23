/*
 * Draws a small mock screenshot from two colors and a seed, without any bitmap. setShot stores the
 * inputs and redraws. onDraw paints a tinted background and a status bar, picks one of three
 * layouts from the seed, and adds a bottom color bar. The helper blend creates every tint by
 * mixing a color toward white or a light gray, and drawLines adds three gray text-like bars below
 * each layout.
 */
package asia.jigong.jiying.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 截图预览的“迷你示意图”：纯 Canvas 用色块+线条模拟不同截屏构图，
 * 无需任何图片资源。
 */
public class MiniShotView extends View {

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Path path = new Path();
    private int c1 = 0xFF6D5BD0;
    private int c2 = 0xFF2E9BFF;
    /**
     * Only its remainder modulo 3 matters, and it selects the layout.
     */
    private int seed = 0;

    public MiniShotView(Context c) { this(c, null); }

    public MiniShotView(Context c, AttributeSet a) { super(c, a); }

    public void setShot(int c1, int c2, int seed) {
        this.c1 = c1;
        this.c2 = c2;
        this.seed = seed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        r.set(0, 0, w, h);
        // 背景渐变
        p.setShader(new LinearGradient(0, 0, w, h,
                blend(c1, 0xFFF4F5F9, 0.88f), blend(c1, 0xFFF4F5F9, 0.55f), Shader.TileMode.CLAMP));
        // The background runs from c1 mixed 88% toward a light gray to c1 mixed 55% toward it, so
        // the base color shows only faintly.
        canvas.drawRoundRect(r, w * 0.06f, w * 0.06f, p);
        // The shader is cleared because the later fills use plain colors, which a shader still set
        // on the paint would override.
        p.setShader(null);

        // 顶部状态条
        p.setColor(blend(c1, 0xFFFFFFFF, 0.15f));
        canvas.drawRoundRect(new RectF(w * 0.06f, w * 0.06f, w * 0.24f, w * 0.06f + h * 0.012f), 99, 99, p);

        // 0 gives a single hero image, 1 a top bar with cards, 2 a list. For Integer.MIN_VALUE,
        // Math.abs stays negative and the remainder is -2, which falls to the list branch.
        int variant = Math.abs(seed) % 3;
        if (variant == 0) {
            // 单图居中
            p.setColor(c1);
            canvas.drawRoundRect(new RectF(w * 0.06f, h * 0.13f, w * 0.94f, h * 0.42f),
                    w * 0.04f, w * 0.04f, p);
            p.setColor(blend(c1, 0xFFFFFFFF, 0.3f));
            canvas.drawCircle(w * 0.5f, h * 0.28f, w * 0.10f, p);
            drawLines(canvas, w, h, 0.50f);
        } else if (variant == 1) {
            // 顶栏 + 卡片
            p.setColor(blend(c1, 0xFFFFFFFF, 0.72f));
            canvas.drawRoundRect(new RectF(w * 0.06f, h * 0.12f, w * 0.94f, h * 0.20f),
                    w * 0.03f, w * 0.03f, p);
            p.setColor(c1);
            canvas.drawRoundRect(new RectF(w * 0.06f, h * 0.23f, w * 0.53f, h * 0.56f),
                    w * 0.035f, w * 0.035f, p);
            p.setColor(blend(c2, 0xFFFFFFFF, 0.3f));
            canvas.drawRoundRect(new RectF(w * 0.57f, h * 0.23f, w * 0.94f, h * 0.38f),
                    w * 0.035f, w * 0.035f, p);
            p.setColor(blend(c1, 0xFFFFFFFF, 0.55f));
            canvas.drawRoundRect(new RectF(w * 0.57f, h * 0.41f, w * 0.94f, h * 0.56f),
                    w * 0.035f, w * 0.035f, p);
            drawLines(canvas, w, h, 0.62f);
        } else {
            // 列表构图
            p.setColor(blend(c2, 0xFFFFFFFF, 0.15f));
            canvas.drawRoundRect(new RectF(w * 0.06f, h * 0.12f, w * 0.94f, h * 0.34f),
                    w * 0.04f, w * 0.04f, p);
            for (int i = 0; i < 3; i++) {
                p.setColor(blend(c1, 0xFFFFFFFF, 0.6f + i * 0.1f));
                float y = h * (0.38f + i * 0.11f);
                canvas.drawRoundRect(new RectF(w * 0.06f, y, w * 0.94f, y + h * 0.08f),
                        w * 0.03f, w * 0.03f, p);
            }
            drawLines(canvas, w, h, 0.75f);
        }

        // 底部色条
        p.setColor(c2);
        // The huge radius makes the bar's ends fully round. The bar sits 0.06·w above the bottom
        // and is 0.06·h tall.
        canvas.drawRoundRect(new RectF(w * 0.06f, h - w * 0.06f - h * 0.06f, w * 0.94f, h - w * 0.06f),
                999, 999, p);
    }

    /**
     * Three bars 0.014·h tall, starting at top, top+0.032 and top+0.064 of the height, with widths
     * of 56%, 76% and 39% of the view width.
     */
    private void drawLines(Canvas canvas, int w, int h, float top) {
        p.setColor(0xFFB9BEC9);
        canvas.drawRoundRect(new RectF(w * 0.06f, h * top, w * 0.62f, h * (top + 0.014f)), 99, 99, p);
        p.setColor(0xFFD3D7E0);
        canvas.drawRoundRect(new RectF(w * 0.06f, h * (top + 0.032f), w * 0.82f, h * (top + 0.046f)), 99, 99, p);
        canvas.drawRoundRect(new RectF(w * 0.06f, h * (top + 0.064f), w * 0.45f, h * (top + 0.078f)), 99, 99, p);
    }

    /**
     * Linear mix per channel: k = 0 returns c and k = 1 returns target. For example, channel 0x00
     * toward 0xFF with k = 0.3 gives 76 (76.5 truncated). The result is always fully opaque.
     */
    private int blend(int c, int target, float k) {
        int rr = (int) (((c >> 16) & 0xFF) * (1 - k) + ((target >> 16) & 0xFF) * k);
        int gg = (int) (((c >> 8) & 0xFF) * (1 - k) + ((target >> 8) & 0xFF) * k);
        int bb = (int) ((c & 0xFF) * (1 - k) + (target & 0xFF) * k);
        return 0xFF000000 | (rr << 16) | (gg << 8) | bb;
    }
}
