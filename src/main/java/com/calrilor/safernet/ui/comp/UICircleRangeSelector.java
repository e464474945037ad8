/*
 * Draws a circular range selector: a ring with evenly spaced tick marks, two draggable thumbs
 * (index 0 is the start, the last index the end) and the clockwise arc or filled wedge from start
 * to end. Styling is read once in init, from XML attributes or from the default constants. The
 * centre and ring radius are fixed on the first onDraw, so a setRange call made earlier only
 * stores its range in tmpStart, tmpEnd and tmpStep for that draw to apply. A press picks the thumb
 * under the finger into hold, and each move projects the finger onto the ring and resolves a value
 * that an ISelectability may veto. Release settles the thumb and rebuilds its hit box.
 */
package com.calrilor.safernet.ui.comp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

public class UICircleRangeSelector extends View {

    /**
     * Default colours, parsed with Color.parseColor wherever an attribute is absent; the thumb
     * border colour also serves as the default thumb fill.
     */
    private static String DEF_THUMB_BORDER_COLOR = "#26a69a",
            DEF_TICK_COLOR = "#ff9800",
            DEF_BAR_UNSEL_COLOR = "#e0e0e0",
            DEF_BAR_SEL_COLOR = "#26a69a";

    /**
     * Default sizes in pixels: getDimension returns its default unchanged, so these are not scaled
     * by screen density. The unselected width is also the default for the selected bar.
     */
    private static int DEF_BAR_UNSEL_WIDTH = 10,
            DEF_THUMB_RADIUS = 15,
            DEF_THUMB_BORDER_WIDTH = 5;

    public int getTickCount() {
        return tickCount;
    }

    /**
     * How the selected span is painted: BAR strokes the arc along the ring, SECTOR fills a wedge
     * that includes the centre. The XML integer picks by ordinal, so 0 is BAR and 1 is SECTOR.
     */
    private enum SelType {
        BAR,
        SECTOR;
    }

    /**
     * In both callbacks, start is true when the thumb at index 0 is involved. onSelectionChanged
     * fires on a press that grabs a thumb, with selection true. onValueChanged fires with dragging
     * true on each drag step, and with dragging false on release and at the end of a setRange
     * animation.
     */
    public interface IThumbSelectionListener {
        void onSelectionChanged(boolean start, boolean selection);

        void onValueChanged(boolean start, float value, boolean dragging);
    }

    /**
     * Veto hook called with the two thumb values: tick indices when ticks exist, degrees
     * otherwise. Returning false rejects a setRange call or reverts a single drag step.
     */
    public interface ISelectability {
        boolean canSelect(float start, float end);
    }

    private IThumbSelectionListener mThumbSelectionListener;

    public void setThumbSelectionListener(IThumbSelectionListener listener) {
        mThumbSelectionListener = listener;
    }

    private ISelectability mSelectability;

    public void setSelectability(ISelectability listener) {
        mSelectability = listener;
    }


    private SelType selType = SelType.BAR;
    private int fillColor;
    private float barSelWidth, barUnSelWidth;
    private int barSelColor, barUnSelColor;
    /**
     * When true, a dragged thumb follows the finger and snaps to a tick only on release; when
     * false, it jumps from tick to tick while dragging. With ticks, the reported value is the
     * nearest tick index in both modes.
     */
    private boolean smooth = true;
    private int tickCount = 12;
    /**
     * Length of each tick mark, measured inward from the ring.
     */
    private float tickHeight = 20;

    private Paint paint, tickPaint, filler;
    /**
     * Set when mSelectability rejects a setRange call. While it is set, the arc is hidden and
     * moves are ignored. The next two taps then place the start thumb and then the end thumb (see
     * actionUp).
     */
    private boolean invalid = false;

    /**
     * One thumb: its centre on the ring, its value and a square hit box. The hit box is rebuilt
     * only by stop(), so during a drag in() still tests where the thumb last came to rest.
     * boundary stays null until the first stop().
     */
    private class Seeker {
        float mCenterX = -1;
        float mCenterY = -1;
        float value;
        RectF boundary = null;
        float mRadius;

        Paint paint;
        Paint stroke;
        private Animator animator;

        Seeker(float radius,
               float stroke_width,
               int stroke_color, int color) {

            mRadius = radius;

            paint = new Paint();

            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);

            stroke = new Paint();
            stroke.setAntiAlias(true);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(stroke_color);
            stroke.setStrokeWidth(stroke_width);

        }

        /**
         * A centre of -1 on both axes marks a thumb that has never been placed, and onDraw skips
         * drawing such thumbs.
         */
        public boolean isSet() {
            return mCenterX != -1 || mCenterY != -1;
        }

        public boolean in(float x, float y) {

            return boundary.contains(x, y);

        }

        /**
         * Updates position and value only, leaving the hit box; call stop() once the thumb
         * settles.
         */
        public void move(float x, float y, float v) {

            mCenterX = x;
            mCenterY = y;
            value = v;
        }

        public void stop() {

            boundary = new RectF(mCenterX - mRadius,
                    mCenterY - mRadius,
                    mCenterX + mRadius,
                    mCenterY + mRadius);

        }

        /**
         * The fill is drawn first and the border stroke over it, both at the same radius, so the
         * stroke straddles the thumb's edge.
         */
        public void draw(Canvas canvas) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);
            canvas.drawCircle(mCenterX, mCenterY, mRadius, stroke);
        }

    }

    private Seeker[] seekers;


    public UICircleRangeSelector(Context context,
                                 @Nullable AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public UICircleRangeSelector(Context context) {
        this(context, null);
    }

    public UICircleRangeSelector(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private TextView txtDragging;
    private TextView txtNormal;

    /**
     * With attributes, reads styling from the z_mgr_range styleable; otherwise uses the default
     * constants. Either way it creates both thumbs, the ring paint and the tick paint. Geometry is
     * unknown here and waits for onDraw.
     */
    private void init(Context context, AttributeSet attr) {


        Utils.log("CONTEXT: " + (attr != null ? attr.getAttributeCount() : 0) + "," + context.getClass().getCanonicalName() + ":" + getId() + ":" + R.id.txt_dragging);

        Seeker start = null, end = null;

        paint = new Paint();

        paint.setAntiAlias(true);


        if (attr != null) {


            TypedArray a = context.obtainStyledAttributes(attr,
                    R.styleable.z_mgr_range, 0, 0);

            try {


                smooth = a.getBoolean(R.styleable.z_mgr_range_ui_smooth, smooth);
                fillColor = a.getColor(R.styleable.z_mgr_range_ui_surface_filler,
                        Utils.getColor(android.R.color.transparent, context));

                tickCount = a.getInteger
                        (R.styleable.z_mgr_range_ui_tickCount, tickCount);

                int tickColor = a.getColor(R.styleable.z_mgr_range_ui_tickColor,
                        Color.parseColor(DEF_TICK_COLOR));

                // The tick stroke width defaults to 1 pixel.
                float unSelWidth = a.getDimension(R.styleable.z_mgr_range_ui_zz_tick_stroke_width, 1);

                tickHeight = a.getDimension(R.styleable.z_mgr_range_ui_tickHeight, tickHeight);

                tickPaint = new Paint();

                tickPaint.setAntiAlias(true);

                tickPaint.setStyle(Paint.Style.STROKE);
                tickPaint.setStrokeWidth(unSelWidth);

                tickPaint.setColor(tickColor);

                float barUnSelWidthV =
                        a.getDimension(R.styleable.z_mgr_range_ui_unselected_width, DEF_BAR_UNSEL_WIDTH);

                int barUnSelColorV = a.getColor(R.styleable.z_mgr_range_ui_unselected_color,
                        Color.parseColor(DEF_BAR_UNSEL_COLOR));
                float barSelWidthV = a.getDimension(R.styleable.z_mgr_range_ui_selected_width,
                        DEF_BAR_UNSEL_WIDTH);

                int barSelColorV = a.getColor(R.styleable.z_mgr_range_ui_selected_color,
                        Color.parseColor(DEF_BAR_SEL_COLOR));

                barUnSelWidth = barUnSelWidthV;
                barUnSelColor = barUnSelColorV;


                barSelWidth = barSelWidthV;
                barSelColor = barSelColorV;


                float radiusStart = a.getDimension(R.styleable.z_mgr_range_ui_start_radius, DEF_THUMB_RADIUS);

                float borderStart = a.getDimension(R.styleable.z_mgr_range_ui_start_width, DEF_THUMB_BORDER_WIDTH);
                int borderColorStart = a.getColor(R.styleable.z_mgr_range_ui_start_border_color,
                        Color.parseColor(DEF_THUMB_BORDER_COLOR));
                int fillerColorStart = a.getColor(R.styleable.z_mgr_range_ui_start_color,
                        Color.parseColor(DEF_THUMB_BORDER_COLOR));

                float radiusEnd = a.getDimension(R.styleable.z_mgr_range_ui_end_radius, DEF_THUMB_RADIUS);
                float borderEnd = a.getDimension(R.styleable.z_mgr_range_ui_end_width, DEF_THUMB_BORDER_WIDTH);
                int borderColorEnd = a.getColor(R.styleable.z_mgr_range_ui_end_border_color,
                        Color.parseColor(DEF_THUMB_BORDER_COLOR));
                int fillerColorEnd = a.getColor(R.styleable.z_mgr_range_ui_end_color,
                        Color.parseColor(DEF_THUMB_BORDER_COLOR));
                int selTypeIndex = a.getInteger(R.styleable.z_mgr_range_ui_surface_selector_type, 0);


                selType = SelType.values()[selTypeIndex];


                int startTextId =
                        a.getResourceId(R.styleable.z_mgr_range_ui_dragging_text, 0);


                int endTextId =
                        a.getResourceId(R.styleable.z_mgr_range_ui_normal_text, 0);

                // findViewById searches only this view's own hierarchy. An id that isn't found
                // leaves the field null, which prepareTextView tolerates.
                txtDragging = findViewById(startTextId);
                prepareTextView(txtDragging);
                txtNormal = findViewById(endTextId);
                prepareTextView(txtNormal);


                start = new Seeker(radiusStart, borderStart, borderColorStart, fillerColorStart);
                end = new Seeker(radiusEnd, borderEnd, borderColorEnd, fillerColorEnd);

            } finally {
                // Recycled in finally so the TypedArray is returned even if reading an attribute
                // throws.
                a.recycle();
            }

        } else {

            fillColor = Utils.getColor(android.R.color.transparent, context);
            barUnSelWidth = DEF_BAR_UNSEL_WIDTH;
            barUnSelColor = Color.parseColor(DEF_BAR_UNSEL_COLOR);


            barSelWidth = DEF_BAR_UNSEL_WIDTH;
            barSelColor = Color.parseColor(DEF_BAR_SEL_COLOR);

            tickPaint = new Paint();
            tickPaint.setAntiAlias(true);
            tickPaint.setStyle(Paint.Style.STROKE);
            tickPaint.setStrokeWidth(1);
            tickPaint.setColor(Color.parseColor(DEF_TICK_COLOR));

            start = new Seeker(DEF_THUMB_RADIUS, DEF_THUMB_BORDER_WIDTH,
                    Color.parseColor(DEF_THUMB_BORDER_COLOR),
                    Color.parseColor(DEF_THUMB_BORDER_COLOR));

            end = new Seeker(DEF_THUMB_RADIUS, DEF_THUMB_BORDER_WIDTH,
                    Color.parseColor(DEF_THUMB_BORDER_COLOR),
                    Color.parseColor(DEF_THUMB_BORDER_COLOR));
        }

        // Index 0 is the start thumb and the last index the end thumb everywhere in the class.
        seekers = new Seeker[]{start, end};

        // The base ring uses the unselected width and colour; the selected arc gets its own Paint
        // in onDraw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(barUnSelWidth);
        paint.setColor(barUnSelColor);

        filler = new Paint();
        filler.setStyle(Paint.Style.FILL);
        filler.setAntiAlias(true);
        filler.setColor(fillColor);
    }

    /**
     * Gives a found text view wrap-content LinearLayoutCompat layout params and requests a new
     * layout; a null view is ignored.
     */
    private void prepareTextView(TextView textView) {
        if (textView != null) {
            textView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            textView.requestLayout();
            textView.getParent();

        }
    }

    /**
     * Animates a thumb clockwise from angle 0, the 3 o'clock point, to val * step degrees, over
     * 400 ms after a 200 ms delay. Example: val 3 with step 30 sweeps from 0° to 90°, ending
     * straight below the centre. Each frame stores the final val as the value and rebuilds the hit
     * box. The end listener reports val with dragging false. Any animation this seeker still owns
     * is cancelled first. It needs mCenter and mRadius, so it only runs after the first draw.
     */
    private void startAnimationForSeeker(final boolean start,
                                         float val,
                                         float step,
                                         final Seeker seeker) {
        if (seeker.animator != null) {
            seeker.animator.cancel();
            seeker.animator = null;
        }

        float sAngle = val * step;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, sAngle);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {


                double toAngle = Math.toRadians((Float) animation.getAnimatedValue());


                float[] pos = getPositionAtDegree(toAngle);
                seeker.move(pos[0], pos[1], val);
                seeker.stop();

                invalidate();

            }
        });


        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                if (mThumbSelectionListener != null) {
                    mThumbSelectionListener.onValueChanged(start, val, false);
                }


            }
        });
        valueAnimator.setStartDelay(200);
        valueAnimator.setDuration(400);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        valueAnimator.start();

        // Kept so a later call for the same thumb can cancel this animation.
        seeker.animator = valueAnimator;
    }

    public boolean isRangeInvalid() {
        return invalid;
    }

    private double div(double dividend, double divisor) {

        return dividend / divisor;
    }

    /**
     * Whether the first draw should animate the range that was stored before layout.
     */
    private boolean tmpAnimate = false;

    /**
     * Places both thumbs at tick positions start and end, where tick i sits at i * 360 / tickCount
     * degrees clockwise from the right. Example with 12 ticks: a range of 3 to 9 puts the start
     * thumb at 90°, below the centre, and the end thumb at 270°, above it. A rejection by
     * mSelectability sets invalid and returns without a redraw. With no ticks, only hold and the
     * redraw change.
     */
    public void setRange(float start, float end, boolean animate) {

        Utils.log("SETTING: " + start + "," + end + "," + tickCount);
        if (tickCount >= 1) {
            Seeker startSeeker = seekers[0], endSeeker = seekers[seekers.length - 1];

            if (mSelectability != null &&
                    !mSelectability.canSelect(start, end)) {
                invalid = true;
                // A hold of -1 ends the evenly spread default placement in onDraw.
                hold = -1;
                return;
            }

            double div = div(360D, tickCount);
            if (animate) {
                if (mCenter != null) {
                    tmpAnimate = false;
                    drawFromRangeAnimation(start, end, div);
                } else {
                    // Not laid out yet; the range is applied on the first draw
                    tmpAnimate = true;
                    tmpEnd = end;
                    tmpStart = start;
                    tmpStep = div;

                }
            } else {


                if (mCenter != null) {
                    drawFromRange(start, end, div);
                } else {

                    // Stored for the first onDraw, which calls drawFromRange once the centre is
                    // known.
                    tmpAnimate = false;
                    tmpEnd = end;
                    tmpStart = start;
                    tmpStep = div;
                }
            }

        }


        // Leaving hold at -1 stops onDraw from spreading the thumbs over the range just set.
        hold = -1;
        invalidate();

    }

    private void drawFromRangeAnimation(float start, float end, double div) {
        Seeker startSeeker = seekers[0], endSeeker = seekers[seekers.length - 1];

        startAnimationForSeeker(true, start, (float) div, startSeeker);
        startAnimationForSeeker(false, end, (float) div, endSeeker);
    }

    /**
     * Moves both thumbs at once, without animation: value i maps to angle i * div degrees on the
     * ring, and stop() makes the new spots touchable.
     */
    private void drawFromRange(float start, float end, double div) {
        Seeker startSeeker = seekers[0], endSeeker = seekers[seekers.length - 1];

        double startAngle = Math.toRadians(start * div);
        float[] startPos = getPositionAtDegree(startAngle);

        double endAngle = Math.toRadians(end * div);
        float[] endPos = getPositionAtDegree(endAngle);

        startSeeker.move(startPos[0], startPos[1], start);
        endSeeker.move(endPos[0], endPos[1], end);

        startSeeker.stop();

        endSeeker.stop();
    }

    /**
     * A tmpStart of -1 means no range is waiting for the first draw.
     */
    private float tmpStart = -1
            , tmpEnd;
    private double tmpStep;


    /**
     * On the first call, fixes the centre and ring radius and applies any pending range. It then
     * draws the ticks, the ring, the selected arc and the thumbs in that order, so the thumbs sit
     * on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        Seeker startSeeker = seekers[0], endSeeker = seekers[seekers.length - 1];

        if (mCenter == null) {

            int width = getWidth();
            int height = getHeight();
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();
            width -= (paddingRight + paddingLeft);
            height -= (paddingBottom + paddingTop);
            float radius = Math.min(width, height) / 2;
            int cx = paddingLeft + width / 2;
            int cy = paddingTop + height / 2;

            mCenter = new PointF(cx, cy);


            // The ring is pulled in so the bar stroke and the thumbs fit inside the view. Example:
            // 300 by 300 px with no padding, bar widths of 10 and thumb radius 15 give 150 - 10 -
            // 15 = 125.
            mRadius = radius - Math.max(barSelWidth,
                    barUnSelWidth) - Math.max(startSeeker.mRadius, endSeeker.mRadius);


            // The range stored by a setRange call made before layout is applied here, once.
            if (tmpStart != -1) {
                if (tmpAnimate) {
                    drawFromRangeAnimation(tmpStart, tmpEnd, tmpStep);

                } else {
                    drawFromRange(tmpStart, tmpEnd, tmpStep);
                }
            }

        }

        if (tickCount > 0) {

            double div = div(360D, tickCount);

            float tickInnerRadius = mRadius - tickHeight;


            for (int index = 0; index < tickCount; index++) {
                double toAngle = Math.toRadians(index * div);

                float[] tickOuter = getPositionAtDegree(toAngle);

                float[] tickInner = getPositionAtDegree(toAngle, tickInnerRadius);

                canvas.drawLine(tickOuter[0], tickOuter[1],
                        tickInner[0], tickInner[1], tickPaint);
            }
        }

        canvas.drawCircle(mCenter.x, mCenter.y, mRadius, paint);

        // No range set yet: spread the thumbs evenly around the circle
        if (hold == -2) {
            // With two thumbs the spacing is 180°: the start thumb sits at the right (0°) and the
            // end thumb at the left, both with value -1. This repeats every frame while hold is
            // -2.
            double div = div(360D, seekers.length);

            for (int index = 0; index < seekers.length; index++) {

                double toAngle = Math.toRadians(index * div);

                float[] dPos = getPositionAtDegree((float) (toAngle));

                seekers[index].move(dPos[0], dPos[1], -1);
                seekers[index].stop();

            }
        }


        // atan2 gives angles in (-π, π], running clockwise on screen because y grows downward.
        // This matches drawArc, which measures clockwise degrees from 3 o'clock.
        double angle1 = getAngleAtPosition(startSeeker.mCenterX, startSeeker.mCenterY);
        double angle2 = getAngleAtPosition(endSeeker.mCenterX, endSeeker.mCenterY);

        RectF arcBoundary = new RectF(mCenter.x - mRadius,
                mCenter.y - mRadius,
                mCenter.x + mRadius,
                mCenter.y + mRadius);

        Paint arcPaint = new Paint();

        arcPaint.setAntiAlias(true);

        arcPaint.setColor(barSelColor);
        arcPaint.setStrokeWidth(barSelWidth);


        double arcSweep = (angle2 - angle1);


        // A negative sweep wraps around so the arc always runs clockwise from start to end.
        // Example: a start at 0 and an end at -π/2 (top) give -π/2, which becomes 3π/2, a 270° arc
        // through the bottom. Equal angles give an empty arc.
        if (angle2 < angle1) {
            arcSweep = (2 * Math.PI) - Math.abs(arcSweep);
        }

        if (!invalid) {
            if (selType == SelType.BAR) {

                arcPaint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(arcBoundary, (float) Math.toDegrees(angle1),
                        (float) Math.toDegrees(arcSweep), false, arcPaint);
            } else {

                arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // useCenter true closes the arc into a wedge through the centre.
                canvas.drawArc(arcBoundary, (float) Math.toDegrees(angle1),
                        (float) Math.toDegrees(arcSweep), true, arcPaint);
            }
        }


        for (int index = 0; index < seekers.length; index++) {

            Seeker seeker = seekers[index];

            if (seeker.isSet()) {


                seeker.draw(canvas);
            }
        }
    }


    private float deg(float rad) {
        return (float) Math.toDegrees(rad);
    }


    private PointF mCenter = null;
    private float mRadius = -1;

    /**
     * True while a thumb grabbed in the current gesture is being dragged.
     */
    private boolean sHold = false;
    /**
     * -2 before any range or touch, while the thumbs are spread evenly; -1 when no thumb is held;
     * otherwise the index of a seeker. It keeps the last thumb's index after release.
     */
    private int hold = -2;

    /**
     * Picks the first thumb whose hit box contains the press, so the lower index wins where boxes
     * overlap. It returns false when no thumb is hit, so the rest of the gesture isn't delivered
     * here. While invalid, it takes the press without choosing a thumb.
     */
    private boolean actionDown(MotionEvent event) {


        if (invalid) {
            return true;
        }

        hold = -1;
        float x = event.getX(), y = event.getY();
        for (int s_index = 0; s_index < seekers.length; s_index++) {

            Seeker seeker = seekers[s_index];

            if (seeker.in(x, y)) {
                hold = s_index;

                break;
            }

        }

        sHold = hold > -1;

        if (sHold && mThumbSelectionListener != null) {
            mThumbSelectionListener.onSelectionChanged(hold == 0, sHold);
        }

        return sHold;

    }


    /**
     * Returns hold; see that field for the meaning of -2 and -1.
     */
    public int getSelectedThumbIndex() {
        return hold;
    }

    /**
     * Values in thumb order: tick indices, or degrees when there are no ticks, or -1 while the
     * default spread placement is shown.
     */
    public float[] getRange() {
        Seeker startSeeker = seekers[0], endSeeker = seekers[seekers.length - 1];

        return new float[]{
                startSeeker.value,
                endSeeker.value
        };
    }


    private boolean actionMove(MotionEvent event) {


        if (sHold) {
            calculatePosition(event, true);
        }

        return sHold;
    }


    private float[] getPositionAtDegree(double angle) {

        return getPositionAtDegree(angle, mRadius);
    }


    /**
     * The point at angle radians and distance r from the centre. Angle 0 is to the right and π/2
     * straight below, since y grows downward.
     */
    private float[] getPositionAtDegree(double angle, float r) {
        float[] ret = new float[2];
        ret[0] = mCenter.x + (float) (r * Math.cos(angle));
        ret[1] = mCenter.y + (float) (r * Math.sin(angle));
        return ret;
    }

    /**
     * Inverse of getPositionAtDegree, in radians within (-π, π].
     */
    private double getAngleAtPosition(float x, float y) {
        return Math.atan2(
                y - mCenter.y,
                x - mCenter.x);
    }

    /**
     * Scans every tick point on the ring and returns x, y and the tick index, stored as a float in
     * slot 2. On equal distances the lower index is kept, because the comparison is strict. It
     * needs tickCount of at least 1, and each caller checks tickCount > 0 first.
     */
    private float[] getNearestTickPos(float x, float y) {

        double div = div(360D, tickCount);
        float nearestDistance = -1;
        int nearestIndex = 0;
        float[] nearest = null;

        for (int index = 0; index < tickCount; index++) {

            double toAngle = Math.toRadians(index * div);

            float[] tickPos = getPositionAtDegree(toAngle);
            float distance = (float) Math.sqrt(
                    (Math.pow((tickPos[1] - y), 2) +
                            (Math.pow(tickPos[0] - x, 2)))

            );

            // A negative nearestDistance means no tick has been measured yet, so the first tick
            // always wins.
            if (distance < nearestDistance || nearestDistance < 0) {
                nearestDistance = distance;
                nearestIndex = index;
                nearest = tickPos;
            }
        }

        nearest = new float[]{
                nearest[0],
                nearest[1],
                nearestIndex
        };

        return nearest;
    }

    /**
     * Projects the finger onto the ring by angle alone, so its distance from the centre doesn't
     * matter. With ticks, the value is the nearest tick index, and the position snaps too unless
     * smooth is set. Without ticks, the value is degrees from atan2, between -180 and 180. Example
     * with 12 ticks: a finger at 100° resolves to tick 3, at 90°.
     */
    private void calculatePosition(MotionEvent event,
                                   boolean dragging) {
        double angle = getAngleAtPosition(event.getX(),
                event.getY());

        float[] pos = getPositionAtDegree(angle);


        Seeker heldSeeker = seekers[hold];


        float seekerValue;

        if (tickCount > 0 && !smooth) {

            pos = getNearestTickPos(pos[0], pos[1]);
            seekerValue = pos[2];
        } else if (tickCount > 0) {

            float[] ptPos = getNearestTickPos(pos[0], pos[1]);

            seekerValue = ptPos[2];
        } else {
            seekerValue = (float) Math.toDegrees(angle);
        }

        // Position and value are saved before the move so a veto can restore them.
        float[] backup = new float[]{
                heldSeeker.mCenterX, heldSeeker.mCenterY, heldSeeker.value

        };


        heldSeeker.move(pos[0], pos[1], seekerValue);


        // Revert the move when the new range is not allowed
        if (mSelectability != null) {
            float[] range = getRange();
            if (!mSelectability.canSelect(range[0], range[1])) {
                heldSeeker.move(backup[0], backup[1], backup[2]);
                return;
            }
        }


        // Only steps that pass the veto reach the listener.
        if (mThumbSelectionListener != null) {


            mThumbSelectionListener.onValueChanged(hold == 0,
                    seekerValue, dragging);
        }


        invalidate();
        requestLayout();

    }

    /**
     * Ends a drag: a last calculatePosition with dragging false, an optional snap, then stop() so
     * the hit box follows the thumb.
     */
    private void onActionUp(MotionEvent event) {

        calculatePosition(event, false);

        sHold = false;

        // A smooth thumb is snapped to its nearest tick only on release, so it ends on a tick like
        // the non-smooth mode. Without ticks it stays where it was released.
        if (smooth && tickCount > 0) {

            float[] pTickPos = getNearestTickPos(seekers[hold].mCenterX,
                    seekers[hold].mCenterY);

            seekers[hold].move(pTickPos[0], pTickPos[1], pTickPos[2]);

        }

        seekers[hold].stop();

    }

    /**
     * With a held thumb, finishes the drag. While invalid, each tap that ends here advances hold
     * by one and places that thumb at the tap. Starting from the -1 that setRange leaves, the
     * first tap places the start thumb, and the second places the end thumb and clears invalid.
     */
    private boolean actionUp(MotionEvent event) {

        Utils.log("HOLD: " + hold + ",invalid: " + invalid + ",sHold: " + sHold);

        if (sHold) {

            onActionUp(event);

            return true;
        }

        if (invalid) {
            hold++;
        }

        if (hold < seekers.length) {
            onActionUp(event);

            if (hold + 1 >= seekers.length) {
                invalid = false;
            }


            return false;
        }
        invalid = false;
        return false;
    }

    /**
     * Claims the gesture from the parent at every event. On a move with no thumb held, it releases
     * the claim so the parent may intercept. Cancel is handled like up, so the thumb settles at
     * the cancel event's position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        boolean ret = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ret = actionDown(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                ret = actionUp(event);
                break;
            case MotionEvent.ACTION_MOVE:

                if (invalid) {
                    return false;
                }

                if (!sHold) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                ret = actionMove(event);
                break;

        }

        return ret;

    }

}
