// Stand-in for Android-Image-Cropper's CropImageView: an ImageView with a fixed centred square crop window, cropped for real.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Rect cropRect;
        private final Exception error;

        CropResult(Bitmap bitmap, Rect cropRect, Exception error) {
            this.bitmap = bitmap;
            this.cropRect = cropRect;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }

    private final ImageView imageView;
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private boolean autoZoomEnabled = true;
    private boolean saveBitmapToInstanceState;
    private OnCropImageCompleteListener listener;

    public CropImageView(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, which reads its crop options from attrs and lets the user move and
     * resize the window, this stub ignores the attributes and keeps the window fixed.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setColor(Color.WHITE);
        windowPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        invalidate();
    }

    /**
     * Kept for the callers; the crop window here is fixed, so there is nothing to zoom into.
     */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public boolean isAutoZoomEnabled() {
        return autoZoomEnabled;
    }

    public void setSaveBitmapToInstanceState(boolean save) {
        this.saveBitmapToInstanceState = save;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * The largest square centred on the image, in bitmap pixels.
     */
    public Rect getCropRect() {
        if (bitmap == null)
            return null;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * Crops now and delivers the result to the listener from the main thread.
     */
    public void getCroppedImageAsync() {
        final CropResult result;
        Rect rect = getCropRect();
        if (rect == null)
            result = new CropResult(null, null, new IllegalStateException("No image to crop"));
        else
            result = new CropResult(Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height()), rect, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onCropImageComplete(CropImageView.this, result);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Rect rect = getCropRect();
        if (rect == null)
            return;
        RectF window = new RectF(rect);
        imageView.getImageMatrix().mapRect(window);
        window.offset(imageView.getLeft() + imageView.getPaddingLeft(), imageView.getTop() + imageView.getPaddingTop());
        canvas.drawRect(window, windowPaint);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        if (saveBitmapToInstanceState && bitmap != null)
            state.putParcelable("bitmap", bitmap);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            super.onRestoreInstanceState(b.getParcelable("super"));
            Bitmap saved = b.getParcelable("bitmap");
            if (saved != null)
                setImageBitmap(saved);
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
