/*
 * Shows a rotating carousel of gradient cards with a tag pill, a title, a subtitle and page dots.
 * setPages holds the page list and a click callback. Attaching to a window starts a main-thread
 * loop that moves to the next page every 3600 ms and runs a 420 ms fade that onDraw reads.
 * Detaching removes the pending tick. A tap anywhere reports the page currently shown.
 */
package asia.jigong.jiying.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐 Banner：渐变卡片轮播 + 白色文字 + 页码小点。
 * 自动每 3.6 秒切换一页，可点击（由外部传入点击回调）。
 */
public class BannerView extends View {

    public static class Page {
        public String tag, title, subtitle, appId;
        public int c1, c2;
        public Page(String tag, String title, String subtitle, int c1, int c2, String appId) {
            this.tag = tag; this.title = title; this.subtitle = subtitle;
            this.c1 = c1; this.c2 = c2; this.appId = appId;
        }
    }

    public interface OnPageClick { void onClick(Page page, int index); }

    private final List<Page> pages = new ArrayList<>();
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deco = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Bound to the main looper, so tick and its redraws run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int index = 0;
    /**
     * Below 1, onDraw blends two pages. It is reset to 0 on each page change and driven up to 1 by
     * the animator.
     */
    private float fade = 0f; // 0~1 进入动画
    private boolean running = false;
    private OnPageClick listener;

    public BannerView(Context ctx) { this(ctx, null); }

    public BannerView(Context ctx, AttributeSet a) {
        super(ctx, a);
        tagPaint.setTextSize(sp(ctx, 11));
        tagPaint.setColor(0xFFFFFFFF);
        tagPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setTextSize(sp(ctx, 20));
        titlePaint.setColor(0xFFFFFFFF);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        subPaint.setTextSize(sp(ctx, 12.5f));
        subPaint.setColor(0xCCFFFFFF);
        dotPaint.setColor(0xFFFFFFFF);
        deco.setColor(0x1AFFFFFF);
    }

    private float sp(Context ctx, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v,
                ctx.getResources().getDisplayMetrics());
    }

    public void setPages(List<Page> list, OnPageClick cb) {
        pages.clear();
        pages.addAll(list);
        index = 0;
        this.listener = cb;
        invalidate();
    }

    public void start() {
        // The guard stops repeated start calls, for example several attach events, from queueing
        // more than one tick.
        if (running) return;
        running = true;
        handler.postDelayed(tick, 3600);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onAttachedToWindow() { super.onAttachedToWindow(); start(); }

    @Override
    protected void onDetachedFromWindow() { super.onDetachedFromWindow(); stop(); }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With fewer than two pages it returns without reposting itself, and a later start()
            // begins again.
            if (pages.size() < 2) { running = false; return; }
            // Wraps around: with 3 pages, index 2 goes to 0.
            index = (index + 1) % pages.size();
            fade = 0f;
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
            a.setDuration(420);
            a.addUpdateListener(v -> { fade = (float) v.getAnimatedValue(); invalidate(); });
            a.start();
            handler.postDelayed(this, 3600);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The callback gets the current index only on ACTION_UP, and only when pages exist and a
        // listener is set.
        if (e.getAction() == MotionEvent.ACTION_UP && !pages.isEmpty() && listener != null) {
            listener.onClick(pages.get(index), index);
            performClick();
        }
        // Always returns true to consume the whole gesture, so the ACTION_UP that counts as a tap
        // reaches this view.
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pages.isEmpty()) return;
        int w = getWidth(), h = getHeight();
        rect.set(0, 0, w, h);
        float r = w * 0.045f;

        Page cur = pages.get(index);
        // 淡入淡出：上一张与当前张以 fade 混合
        if (fade > 0 && fade < 1) {
            drawPage(canvas, cur, fade, r, w, h);
            // Adding size before the modulo keeps the result non-negative: with index 0 of 3
            // pages, prev is 2.
            int prev = (index - 1 + pages.size()) % pages.size();
            drawPage(canvas, pages.get(prev), 1f - fade, r, w, h);
        } else {
            drawPage(canvas, cur, 1f, r, w, h);
        }
        drawDots(canvas, w, h);
    }

    private void drawPage(Canvas canvas, Page p, float alpha, float r, int w, int h) {
        canvas.save();
        // The layer alpha scales everything drawn on the page. For example, alpha 0.5 gives 127.
        int a = (int) (255 * alpha);
        canvas.saveLayerAlpha(0, 0, w, h, a);
        bg.setShader(new LinearGradient(0, 0, w, h, p.c1, p.c2, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, r, r, bg);
        // 装饰半透明圆
        canvas.drawCircle(w * 0.86f, h * 0.22f, w * 0.115f, deco);
        canvas.drawCircle(w * 0.98f, h * 0.72f, w * 0.16f, deco);

        float pad = w * 0.06f;
        // 标签
        float tagTop = dp(14), tagBottom = tagTop + dp(19);
        float tagH = dp(19);
        float tagW = tagPaint.measureText(p.tag) + dp(16);
        RectF tagRect = new RectF(pad, tagTop, pad + tagW, tagTop + tagH);
        // The layer already carries the page alpha, so the pill fill is drawn at 20% (51 of 255)
        // and the text opaque within it.
        tagPaint.setAlpha(51);
        canvas.drawRoundRect(tagRect, tagH / 2, tagH / 2, tagPaint);
        tagPaint.setAlpha(255);
        canvas.drawText(p.tag, pad + dp(8), tagRect.centerY() + dp(4), tagPaint);

        canvas.drawText(p.title, pad, tagBottom + dp(27), titlePaint);
        canvas.drawText(p.subtitle, pad, tagBottom + dp(27) + dp(22), subPaint);

        canvas.restore();
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private void drawDots(Canvas canvas, int w, int h) {
        int n = pages.size();
        float d = dp(5);
        float gap = dp(5);
        // The dot row is right-aligned 16 dp from the edge. For 3 pages, 3×5 + 2×5 = 25 dp wide.
        // The current page's dot is opaque and the others use alpha 0x5A.
        float total = n * d + (n - 1) * gap;
        float sx = w - dp(16) - total;
        float cy = h - dp(16);
        for (int i = 0; i < n; i++) {
            dotPaint.setAlpha(i == index ? 255 : 0x5A);
            float cx = sx + i * (d + gap) + d / 2f;
            canvas.drawCircle(cx, cy, d / 2f, dotPaint);
        }
    }
}
