// Stand-in for the material-menu library's MaterialMenuDrawable: draws a burger, arrow, X or check in one colour.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        BURGER, ARROW, X, CHECK
    }

    public enum Stroke {
        REGULAR(3), THIN(2), EXTRA_THIN(1);

        private final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private IconState state = IconState.BURGER;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (24 * density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.dp * density);
    }

    public IconState getIconState() {
        return state;
    }

    public void setIconState(IconState state) {
        this.state = state;
        invalidateSelf();
    }

    /**
     * Switches straight to the new icon.
     */
    public void animateIconState(IconState state) {
        // The material-menu library animates the change between icons; this stub switches to the
        // final icon at once, with no steps in between.
        setIconState(state);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float s = Math.min(b.width(), b.height());
        float x = b.left + (b.width() - s) / 2f, y = b.top + (b.height() - s) / 2f;
        float l = x + s * 0.2f, r = x + s * 0.8f, t = y + s * 0.25f, m = y + s * 0.5f, bt = y + s * 0.75f;
        path.reset();
        switch (state) {
            case BURGER:
                line(l, t, r, t);
                line(l, m, r, m);
                line(l, bt, r, bt);
                break;
            case ARROW:
                line(l, m, r, m);
                line(l, m, x + s * 0.5f, t);
                line(l, m, x + s * 0.5f, bt);
                break;
            case X:
                line(l, t, r, bt);
                line(l, bt, r, t);
                break;
            case CHECK:
                path.moveTo(l, m);
                path.lineTo(x + s * 0.42f, bt);
                path.lineTo(r, t);
                break;
        }
        canvas.drawPath(path, paint);
    }

    private void line(float x1, float y1, float x2, float y2) {
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
