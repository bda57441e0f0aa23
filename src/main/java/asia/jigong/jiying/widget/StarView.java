/*
 * Draws a row of five stars: each gets a base-color star, and any share of the rating reaching it
 * is covered by a fill-color star clipped from the left.
 */
package asia.jigong.jiying.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 五角星评分视图：先画底色星，再按评分（含小数部分）裁切填充亮色星。
 */
public class StarView extends View {
    private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating = 0f;
    private int starCount = 5;

    public StarView(Context ctx) { this(ctx, null); }

    public StarView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        base.setColor(0xFFD9DDE8);
        fill.setColor(0xFFFFB020);
    }

    public void setRating(float r, int fillColor, int baseColor) {
        rating = r;
        fill.setColor(fillColor);
        base.setColor(baseColor);
        invalidate();
    }

    public void setRating(float r) {
        rating = r;
        invalidate();
    }

    private void buildStar(float cx, float cy, float R) {
        star.reset();
        for (int i = 0; i < 10; i++) {
            float ang = (float) (-Math.PI / 2 + i * Math.PI / 5);
            // Ten vertices 36° apart, starting at the top, alternate between the outer radius and
            // 42% of it to form the star outline.
            float rad = (i % 2 == 0) ? R : R * 0.42f;
            float x = cx + (float) Math.cos(ang) * rad;
            float y = cy + (float) Math.sin(ang) * rad;
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        float h = getHeight();
        float cy = h / 2f;
        float gap = h * 0.16f;
        // The radius is limited by both height and width. For w = 200 and h = 30: gap is 4.8, the
        // width limit is (200 − 19.2)/10 = 18.08, and cy is 15, so R = 15 and step = 34.8.
        float R = Math.min(cy, (w - gap * (starCount - 1)) / (starCount * 2f));
        float step = R * 2 + gap;

        for (int i = 0; i < starCount; i++) {
            float cx = R + step * i;
            buildStar(cx, cy, R);
            canvas.drawPath(star, base);
            // Stars at or above the rating get no fill. A rating of 3.5 fills stars 0 to 2 fully
            // and star 3 by half, since frac is capped at 1.
            float frac = rating - i;
            if (frac > 0) {
                frac = Math.min(1f, frac);
                canvas.save();
                // The clip keeps the left frac of the star's bounding width, so a partial fill
                // cuts off at a vertical edge.
                canvas.clipRect(cx - R, 0, cx - R + R * 2 * frac, h);
                buildStar(cx, cy, R);
                canvas.drawPath(star, fill);
                canvas.restore();
            }
        }
    }
}
