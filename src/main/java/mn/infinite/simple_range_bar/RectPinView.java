package mn.infinite.simple_range_bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class RectPinView extends PinView {
    public RectPinView(Context context) {
        super(context);
        overrided = true;
    }

    @Override
    public void draw(Canvas canvas){
        // Draw the square boundary if a boundary paint has been set.
        float left = mX - mCircleRadiusPx;
        float top = mY - mCircleRadiusPx;
        if (mCircleBoundaryPaint != null) {
            canvas.drawRect(left, top, mX + mCircleRadiusPx, mY + mCircleRadiusPx,
                    mCircleBoundaryPaint);
        }

        // This is the user visible bit.
        canvas.drawCircle(mX, mY, mCircleRadiusPx, mCirclePaint);

        // If the size of the pins isn't set to zero, draw a pin.
        // Pin drawn on top of circle.
        if (mPinRadiusPx > 0 && (mHasBeenPressed || !mPinsAreTemporary)) {

                // The pin box is a 2*mPinRadiusPx square centred on mX, ending mPinPadding above
                // mY; e.g. mX=100, mY=200, radius 20, padding 5 gives 80,155,120,195.
                mBounds.set(
                        (int) mX - mPinRadiusPx,
                        (int) mY - 2*mPinRadiusPx - (int)mPinPadding,
                        (int) mX + mPinRadiusPx,
                        (int) mY  - (int)mPinPadding);
            mPin.setBounds(mBounds);

            // Without a formatter the raw value is drawn.
            String value = mValue;
            if (formatter!=null)
            {
                value = formatter.format(value);
            }
            calibrateTextSize(mTextPaint, value, mBounds.width());
            // This overwrites mBounds with the text bounds, so the pin bounds and width must be
            // used before it.
            mTextPaint.getTextBounds(value, 0, value.length(), mBounds);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mPin.setColorFilter(mPinFilter);
            mPin.draw(canvas);
            canvas.drawText(value, mX,
                    mY - mPinRadiusPx - mPinPadding + mTextYPadding,
                    mTextPaint);
        }
        super.draw(canvas);
        super.drawOnView(canvas);
    }
}
