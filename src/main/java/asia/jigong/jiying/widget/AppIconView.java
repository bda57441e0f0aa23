/*
 * Draws a square app icon in one of two styles, chosen at draw time by whether a remote bitmap is
 * present. setApp or setGlyph sets the glyph and the two gradient colors. For a remote app with an
 * icon URL, setApp also starts an asynchronous load, and the callback stores the bitmap and
 * triggers a redraw. onDraw either center-crops that bitmap into a rounded square, or paints the
 * gradient tile with a gloss band and a centered glyph.
 */
package asia.jigong.jiying.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import asia.jigong.jiying.data.AppItem;
import asia.jigong.jiying.util.ImageLoader;
import asia.jigong.jiying.util.Ui;

/**
 * 应用图标视图：
 * · 内置应用 → 渐变圆角平块 + 实心字形
 * · 远程应用 → 异步加载真实图标，按中心裁切为圆角方形贴入
 */
public class AppIconView extends View {

    /**
     * Shared by both styles: each draw replaces its shader, either with a bitmap shader or with a
     * new gradient.
     */
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private String glyph = "吉";
    private int c1 = 0xFF6D5BD0;
    private int c2 = 0xFF2E9BFF;
    private Bitmap remoteIcon;
    /**
     * Holds the URL last requested, so calling setApp again with the same URL keeps the current
     * bitmap and starts no second load.
     */
    private String loadedUrl;

    public AppIconView(Context ctx) { this(ctx, null); }

    public AppIconView(Context ctx, AttributeSet a) {
        super(ctx, a);
        glyphPaint.setColor(0xFFFFFFFF);
        glyphPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        glyphPaint.setTextAlign(Paint.Align.CENTER);
        gloss.setColor(0x14FFFFFF);
    }

    public void setApp(AppItem app) {
        // When the glyph is null or empty, the first character of the name is used, so the name
        // must then be non-empty.
        this.glyph = (app.glyph != null && !app.glyph.isEmpty())
                ? app.glyph : String.valueOf(app.name.charAt(0));
        this.c1 = Ui.color(app.c1);
        this.c2 = Ui.color(app.c2);
        String url = app.iconUrl;
        if (app.remote && url != null && !url.isEmpty()) {
            // A new URL drops the old bitmap first, so the gradient style shows until the callback
            // delivers the new one.
            if (!url.equals(loadedUrl)) {
                loadedUrl = url;
                remoteIcon = null;
                // A late answer for a URL this view no longer shows is dropped.
                ImageLoader.load(url, bmp -> {
                    if (url.equals(loadedUrl)) { remoteIcon = bmp; invalidate(); }
                });
            }
        } else {
            // Local apps clear both fields, so a recycled view never keeps a stale remote icon.
            loadedUrl = null;
            remoteIcon = null;
        }
        invalidate();
    }

    /** 直接设置字形与渐变色 */
    public void setGlyph(String g, int a, int b) {
        this.glyph = g;
        this.c1 = a;
        this.c2 = b;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        rect.set(0, 0, w, h);
        // The corner radius scales with width, for example 23.5 px on a 100 px view.
        float r = w * 0.235f;

        if (remoteIcon != null && !remoteIcon.isRecycled()) {
            // 真实图标：CENTER_CROP 按圆角方形裁切贴入
            BitmapShader shader = new BitmapShader(remoteIcon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Center-crop: the larger scale makes the bitmap cover both axes. For a 100x100 view
            // and a 200x100 bitmap, scale is max(0.5, 1) = 1, and the shift is (-50, 0), which
            // trims 50 px from each side.
            float scale = Math.max(w / (float) remoteIcon.getWidth(), h / (float) remoteIcon.getHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate((w - remoteIcon.getWidth() * scale) / 2f,
                    (h - remoteIcon.getHeight() * scale) / 2f);
            shader.setLocalMatrix(m);
            bg.setShader(shader);
            canvas.drawRoundRect(rect, r, r, bg);
            return;
        }

        // 内置风格：渐变圆角平块 + 上半高光 + 实心字形
        bg.setShader(new LinearGradient(0, 0, w, h, c1, c2, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, r, r, bg);
        RectF hl = new RectF(w * 0.08f, h * 0.04f, w * 0.92f, h * 0.50f);
        canvas.drawRoundRect(hl, w * 0.20f, w * 0.20f, gloss);

        // Multi-character glyphs get a smaller size (36% of width against 46%) so they fit in the
        // tile.
        float size = glyph.length() > 1 ? w * 0.36f : w * 0.46f;
        glyphPaint.setTextSize(size);
        Paint.FontMetrics fm = glyphPaint.getFontMetrics();
        // The ascent is negative, so subtracting the average of ascent and descent centers the
        // text box vertically on h/2.
        float baseline = h / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(glyph, w / 2f, baseline, glyphPaint);
    }
}
