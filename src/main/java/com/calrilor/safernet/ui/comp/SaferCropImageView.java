/*
 * Crop image view that keeps its bitmap out of saved instance state. Saving the bitmap is turned
 * off in both constructors, and the image is cleared before each state save.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.theartofdev.edmodo.cropper.CropImageView;

public class SaferCropImageView
        extends CropImageView {
    public SaferCropImageView(Context context) {
        super(context);
        setSaveBitmapToInstanceState(false);
    }

    public SaferCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveBitmapToInstanceState(false);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Clearing first means the view shows no image after a state save until a bitmap is set
        // again.
        setImageBitmap(null);
        return super.onSaveInstanceState();
    }
}
