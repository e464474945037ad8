// Stand-in for android-Ultra-Pull-To-Refresh's MaterialHeader: draws an arc that grows with the pull and stays full while refreshing.
package in.srain.cube.views.ptr.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

public class MaterialHeader extends View implements PtrUIHandler {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int[] colors = {Color.GRAY};
    private float percent;
    private boolean refreshing;
    private PtrFrameLayout frame;

    public MaterialHeader(Context context) {
        this(context, null);
    }

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PtrLocalDisplay.dp2px(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColorSchemeColors(int[] colors) {
        if (colors != null && colors.length > 0)
            this.colors = colors;
        invalidate();
    }

    /**
     * The library's MaterialHeader also registers a refresh-complete hook on the layout that
     * shrinks the header away; this stub only keeps the layout, so no scale-down runs when a
     * refresh completes.
     */
    public void setPtrFrameLayout(PtrFrameLayout frame) {
        this.frame = frame;
    }

    public PtrFrameLayout getPtrFrameLayout() {
        return frame;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = PtrLocalDisplay.dp2px(40) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A still 300-degree arc stands for the refresh here, where the library spins an animated
        // progress drawable.
        float sweep = refreshing ? 300f : Math.min(1f, percent) * 300f;
        if (sweep <= 0)
            return;
        float r = PtrLocalDisplay.dp2px(10);
        float cx = getWidth() / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setColor(colors[refreshing ? 0 : (int) (percent * colors.length) % colors.length]);
        canvas.drawArc(oval, -90f, sweep, false, paint);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        refreshing = true;
        invalidate();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        refreshing = false;
        percent = 0;
        invalidate();
    }
}
