/*
 * Draws a circular track that fits the padded content area and lets the user drag two discs along
 * it: a start disc placed at the top and an end disc at the bottom. Center and radius are computed
 * on the first draw, and later draws reuse them. On touch down the code picks the disc whose hit
 * square contains the finger. Each move is projected onto the track by calculatePosition and
 * redrawn, and up or cancel fixes the disc in place. A disc's hit square is rebuilt only by
 * stop(), so it lags behind the disc while it is dragged.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import in.srain.cube.views.ptr.util.PtrLocalDisplay;

public class UICircleRangeSelector1 extends View{
    private Paint paint;
    private float seekerRadius;//radius of selector Circle
    /**
     * mSelectedSeeker is the disc being dragged, or null when no drag is in progress; actionDown
     * sets it and actionUp clears it.
     */
    private Seeker sSeeker, eSeeker, mSelectedSeeker;
    /**
     * Track center and radius stay null and -1 until the first onDraw fills them in, so
     * calculatePosition relies on a draw having happened.
     */
    private PointF mCenter=null;
    private float mRadius=-1;
    public UICircleRangeSelector1(Context context){
        super(context);
        init(context, null);
    }
    public UICircleRangeSelector1(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }
    private void init(Context context, AttributeSet attrs){
        paint = new Paint();
        paint.setAntiAlias(true); // for smooth canvas
        // Both discs are 80dp in radius with a 5dp outline and differ only in their outline and
        // fill colors.
        seekerRadius= PtrLocalDisplay.dp2px(80);
        int strokeWidth=PtrLocalDisplay.dp2px(5);
        sSeeker=new Seeker(seekerRadius, strokeWidth, Color.GREEN, Color.RED);
        eSeeker=new Seeker(seekerRadius, strokeWidth, Color.BLUE, Color.BLACK);
    }
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        {
            // Computed only once, so later size or padding changes do not move the track.
            if(mCenter==null){
                int width=getWidth();
                int height=getHeight();
                int hpadding= getPaddingLeft()+ getPaddingRight();
                int vpadding=getPaddingTop()+getPaddingBottom();
                int screnWidth=width-hpadding;
                int screnHeight=height-vpadding;
                // Integer division happens before the float conversion, so odd sizes round down: a
                // 301 by 201 content area with no padding gives radius 100 and center (150, 100).
                float radius=Math.min(screnWidth,screnHeight)/2;
                int cx=getPaddingLeft()+ screnWidth/2;
                int cy=getPaddingTop()+ screnHeight/2;
                mCenter=new PointF(cx,cy);
                mRadius=radius;
            }
            int width=PtrLocalDisplay.dp2px(3);
            int color=Color.BLUE;
            {//draw  a circle
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(width);
                canvas.drawCircle(mCenter.x, mCenter.y,mRadius,paint);
            }
            // Each disc is placed on its first draw, and stop() here also creates the hit square
            // that in() needs.
            if(!sSeeker.isSet()){
                float x=mCenter.x;
                float y=mCenter.y-mRadius;
                sSeeker.move(x,y);
                sSeeker.stop();
            }

            if(!eSeeker.isSet()){
                float x=mCenter.x;
                float y=mCenter.y+mRadius;
                eSeeker.move(x,y);
                eSeeker.stop();
            }
        }
        sSeeker.draw(canvas);
        eSeeker.draw(canvas);
    }
    /**
     * One draggable disc: a center, a fill paint, an outline paint and a hit square that is
     * refreshed by stop().
     */
    private class Seeker{
        float mCenterX=-1;
        float mCenterY=-1;
        float mRadius;
        RectF boundary=null;
        Paint paint, stroke;
        private boolean moving=false;
        Seeker(float radius, int strokeWidth, int strokeColor, int fillColor){
            mRadius=radius;
            paint=new Paint();
            paint.setAntiAlias(true); // for smooth canvas
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            stroke=new Paint();
            stroke.setAntiAlias(true); // for smooth canvas
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(strokeColor);
            stroke.setStrokeWidth(strokeWidth);
        }
        public boolean isSet(){
            // (-1, -1) is the unset marker, so a disc counts as placed once either coordinate
            // differs from -1.
            return mCenterX!=-1 || mCenterY!=-1;
        }
        public boolean in(float x, float y){
            // Tests the bounding square, not the circle, so a touch just outside the disc near a
            // corner still hits; boundary is null until stop() has run once.
            return boundary.contains(x,y);
        }
        public void move(float x, float y){
            mCenterX=x;
            mCenterY=y;
            moving=true;
        }
        public void stop(){
            moving=false;
            // The hit square is rebuilt only here, so during a drag in() still tests where the
            // disc last stopped.
            boundary=new RectF(mCenterX-mRadius,mCenterY-mRadius,mCenterX+mRadius,mCenterY+mRadius);
        }
        public void draw(Canvas canvas){
            // Fill first, outline second, so the stroke is not covered.
            canvas.drawCircle(mCenterX, mCenterY,mRadius,paint);
            canvas.drawCircle(mCenterX, mCenterY,mRadius,stroke);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Asks ancestors not to intercept on every event; a move with no disc selected withdraws
        // that request so a parent can scroll.
        getParent().requestDisallowInterceptTouchEvent(true);
        final int action=event.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                return actionDown(event);
            case MotionEvent.ACTION_MOVE:
                if(mSelectedSeeker==null){
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return actionMove(event);

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                return actionUp(event);
        }
        // Other actions, such as extra pointers, are not consumed.
        return false;
    }

    private boolean actionDown(MotionEvent event) {
        float x=event.getX();
        float y=event.getY();
        // The start disc is tested first, so it wins where the two hit squares overlap. The other
        // disc is stopped to refresh its hit square before the chosen one moves.
        if(sSeeker.in(x, y)){
            eSeeker.stop();
            // Centers the disc on the raw touch point until the first move projects it onto the
            // track.
            sSeeker.move(x, y);
            mSelectedSeeker=sSeeker;
            return true;
        }else if(eSeeker.in(x, y)){

            sSeeker.stop();
            eSeeker.move(x, y);
            mSelectedSeeker=eSeeker;
            return true;
        }
        mSelectedSeeker=null;
        // Returning false for a down that misses both discs lets the rest of the gesture go
        // elsewhere.
        return false;
    }
    private boolean actionMove(MotionEvent event){
        if(mSelectedSeeker!=null){
            calculatePosition(event);
            return true;
        }
        return false;
    }

    private void calculatePosition(MotionEvent event) {
        float x=event.getX();
        float y=event.getY();
        float relX=x-mCenter.x;
        float relY=y-mCenter.y;
        // Projects the touch onto the track along the ray from the center: with center (100, 100)
        // and radius 50, a touch at (200, 100) gives angle 0 and (150, 100), and a touch at (100,
        // 300) gives pi/2 and (100, 150). A touch exactly at the center gives angle 0, the
        // rightmost point.
        float angle=(float) Math.atan2(relY, relX);
        float newX=mCenter.x+ (float) (mRadius*Math.cos(angle));
        float newY=mCenter.y+ (float) (mRadius*Math.sin(angle));
        mSelectedSeeker.move(newX, newY);

        invalidate();

    }

    private boolean actionUp(MotionEvent event) {
        if(mSelectedSeeker!=null){
            // The release point is projected once more so the disc ends on the track, then stop()
            // fixes its hit square there.
            calculatePosition(event);
            mSelectedSeeker.stop();
            mSelectedSeeker=null;
            return true;
        }
       return false;
    }

}
