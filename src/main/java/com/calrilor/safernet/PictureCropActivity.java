/*
 * Lets the user load an image from the gallery or the camera, straighten and rotate it, crop it,
 * and then finishes with RESULT_OK after storing the cropped picture as a Base64 PNG string in
 * Space.storage.tempStr. The options menu starts pickPic or takePic, which check permissions and
 * then launch the picker (request 101) or the camera (request 100). onActivityResult copies or
 * reuses the image in the working file mFileTemp. init then decodes it through getBitmap and
 * fixOrientationBugOfProcessedBitmap into the crop view. mFileTemp is the state that these steps
 * share, and its path survives recreation through the "file-temp" key.
 */
package com.calrilor.safernet;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureCropActivity extends SafernetBaseActivity {

    @Bind(R.id.img)
    CropImageView mPhotoView;
    @Bind(R.id.ch_auto_zoom)
    CheckBox      chAutoZoom;
    @Bind(R.id.wr_zoom_level)
    View    wrFooter;
    @Bind(R.id.toolbar_title)
    TextView       mTitle;
    /**
     * Working copy of the image. It is set by createTempFile or restored from saved state, and
     * doPickPic deletes and recreates it for each gallery pick. Save and rotate do nothing useful
     * until this file exists.
     */
    File mFileTemp;
    private ContentResolver mContentResolver;
    private Uri mImageUri = null;
    private float  minScale          = 1.0f;

    /**
     * The bitmap currently shown in the crop view. Rotation works on it and replaces it. It stays
     * null when decoding failed, which blocks rotation.
     */
    private Bitmap     srcBitmap = null;
    /**
     * Target limit in pixels for the larger side of the decoded image. getBitmap uses it to choose
     * a power-of-two sample size.
     */
    private final int IMAGE_MAX_SIZE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picture_crop);

        DepInjector.bind(this);

        mTitle.setGravity(Gravity.LEFT);
        mTitle.setText("Upload Picture");

        mContentResolver = getContentResolver();
        // The camera or gallery may return to a recreated screen, which gets the working file back.
        if (savedInstanceState != null && savedInstanceState.getString("file-temp") != null) {
            mFileTemp = new File(savedInstanceState.getString("file-temp"));
        }

        chAutoZoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPhotoView.setAutoZoomEnabled(isChecked);
            }
        });
        // getCroppedImageAsync in onBtnSaveClicked delivers its result here, so saving completes
        // in onCropped rather than in the click handler.
        mPhotoView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                onCropped(result);
            }
        });
        // The view does not keep its bitmap in the saved state. Only the working file's path is
        // saved, by onSaveInstanceState.
        mPhotoView.setSaveBitmapToInstanceState(false);
        // The zoom footer stays hidden until init fades it in after an image has loaded.
        wrFooter.setVisibility(View.GONE);
    }
    /**
     * Compresses the cropped bitmap to PNG (lossless, so the quality value of 100 has no effect)
     * and Base64-encodes it with DEFAULT flags, which insert line breaks. The picture is handed
     * over through shared storage, and the result intent carries no data. A failure keeps the
     * screen open and shows a toast.
     */
    private void onCropped(CropImageView.CropResult result)
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
            Space.storage.tempStr = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } catch (Exception e) {
            Utils.log("ERR", e);
            Toast.makeText(this, "Unable to crop the image", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Builds a new bitmap through a rotation matrix with filtering on. For 90-degree turns the
     * width and height swap, so a 800x600 image becomes 600x800.
     */
    private Bitmap doRotateBitmap(Bitmap source, float degrees) {

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        // recreate the new Bitmap
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    @OnClick(R.id.btn_refresh)
    void onBtnRotateClicked()
    {
        // Nothing to rotate before an image has been picked or captured, or when it did not decode.
        if(mFileTemp == null || mFileTemp.exists() == false || srcBitmap == null)
        {
            return;
        }
        // Turns the image a quarter turn counterclockwise, so four presses bring back the original
        // orientation. The working file is then overwritten with the rotated PNG so that it
        // matches what is shown.
        srcBitmap = doRotateBitmap(srcBitmap, -90f);
        mPhotoView.setImageBitmap(srcBitmap);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mFileTemp);
            srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Utils.log("ERRR", e);
        } finally {
            if (out != null) {
                Utils.closeQuietly(out);
            }

        }
    }
    @OnClick(R.id.btn_save)
    void onBtnSaveClicked()
    {
        if(mFileTemp != null && mFileTemp.exists() == true) {
            Toast.makeText(this, "Cropping", Toast.LENGTH_LONG).show();
            try {
                // The crop itself runs asynchronously. createCroppedTempFile can throw an
                // IOException here, which the catch below reports.
                getImageUri(createCroppedTempFile().getPath());
                mPhotoView.getCroppedImageAsync();

            }
            catch (Exception e)
            {
                Utils.log("ERR", e);
                Toast.makeText(this, "Unable to crop the image", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, "Please select an image from gallery or camera", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the image and fades the footer out over 400 ms. At the end of the fade the footer is
     * hidden and its alpha is reset to 1, so the view is not left transparent.
     */
    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked()
    {
        mPhotoView.setImageBitmap(null);

        wrFooter.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                wrFooter.setVisibility(View.GONE);
                wrFooter.setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).setDuration(400).alpha(0f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload_picture_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The gallery and camera items lead to pickPic and takePic. Any other item is not handled
        // here.
        switch (item.getItemId()) {
            case R.id.mnu_gallery:
                pickPic();
                break;
            case R.id.mnu_camera:
                takePic();
                return true;
        }
        return false;
    }

    /**
     * Places the working file at the root of external storage when it is mounted, otherwise in the
     * app's internal files directory. The fixed name means each capture or pick overwrites the
     * previous image.
     */
    private void createTempFile() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp-avatar.jpg");
        } else {
            mFileTemp = new File(getFilesDir(), "temp-avatar.jpg");
        }
    }
    /**
     * Always uses the cache directory. Any old file is deleted before a new empty one is created,
     * so the caller gets a fresh zero-length file.
     */
    private File createCroppedTempFile() throws IOException
    {
        String state = Environment.getExternalStorageState();
        File f = null;
        f = new File(getCacheDir(), "temp-avatar-cropped.png");
        if(f.exists())
        {
            f.delete();
        }
        f.createNewFile();
        return f;
    }
    /**
     * The camera writes the full-size photo straight into mFileTemp through a FileProvider URI
     * whose authority is the package name plus ".provider". Request code 100 routes the result to
     * onActivityResult.
     */
    private void doTakePic() {
        if (mFileTemp == null) {
            createTempFile();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {

            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                            PictureCropActivity.this,
                            getApplicationContext().getPackageName() + ".provider",
                            mFileTemp
                    ));

            intent.putExtra("return-data", true);

            startActivityForResult(intent, 100);

        } catch (ActivityNotFoundException e) {
            Utils.log("Can't take picture", e);
            Toast.makeText(this, "Can't take picture", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for camera and storage access together under code 100. onRequestPermissionsResult
     * retries doTakePic only when both are granted.
     */
    private void takePic() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    100);
            return;
        }
        doTakePic();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. It closes neither stream, so the caller
     * must close both.
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Fades the footer in over 400 ms and decodes the image through mImageUri, so mImageUri must
     * be set before this is called. If decoding fails, srcBitmap becomes null and the crop view is
     * cleared.
     */
    private void init(File src)
    {
        wrFooter.setVisibility(View.VISIBLE);
        wrFooter.setAlpha(0f);
        wrFooter.animate().setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                wrFooter.setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1f).start();

        Bitmap bitmap = getBitmap(mImageUri, src);
        srcBitmap = bitmap;
        mPhotoView.setImageBitmap(bitmap);

    }
    /**
     * Loads the image down-scaled by a power of two so that its larger side comes close to
     * IMAGE_MAX_SIZE, and applies the EXIF orientation of the image.
     *
     * @param uri the result of image pick/capture by intent
     * @return loaded and down-scaled bitmap with applied orientation or null on fail
     */
    private Bitmap getBitmap(Uri uri, File src)
    {
        try {
            InputStream stream = mContentResolver.openInputStream(uri);

            // Determine maximum size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode reads just the header to get the size. It consumes the stream,
            // which is why the stream is opened again before the real decode.
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            int sampleSize = 1;
            int maxSize = IMAGE_MAX_SIZE;

            if (options.outHeight > maxSize  || options.outWidth > maxSize ) {
                // power of two nearest to the ratio between the larger side and the maximum size
                double ratio = (double) maxSize
                        / (double) Math.max(options.outHeight, options.outWidth);
                // Rounds the base-2 log of the shrink ratio to the nearest integer. A 4000x3000
                // image gives 1024/4000 = 0.256, a log ratio of 1.97, which rounds to 2, so the
                // sample size is 4 and the result is 1000x750. A 1400-pixel side gives a log ratio
                // of 0.45, which rounds to 0, so it is decoded at full size and can exceed
                // IMAGE_MAX_SIZE.
                sampleSize = (int) Math.pow(2.0, (int) Math.round(Math.log(ratio) / Math.log(0.5)));
            }

            Bitmap unRotatedBitmap;
            // Decode the bitmap with inSampleSize set
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            stream = mContentResolver.openInputStream(uri);
            unRotatedBitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            // A failed decode yields null. That null either passes through unchanged when no
            // rotation is needed or ends in the caught exception below, so getBitmap returns null
            // in both cases.
            return fixOrientationBugOfProcessedBitmap(unRotatedBitmap, src);
        } catch (Exception e) {
            Utils.log("ERR", e);
            return null;
        }

    }

    /**
     * Rotates the bitmap according to the EXIF orientation of the given file.
     */
    private Bitmap fixOrientationBugOfProcessedBitmap(Bitmap bitmap, File src) {
        try {
            // The file path is wrapped in a Uri only so that getCameraPhotoOrientation can take
            // its path back out and read the EXIF data from the file. The orientation is read
            // again on the rotation branch.
            if (getCameraPhotoOrientation(this, Uri.parse(src.getPath())) == 0) {
                return bitmap;
            }
            else
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(getCameraPhotoOrientation(this, Uri.parse(src.getPath())));
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        catch (Exception e)
        {
            Utils.log("ERR", e);
            return null;
        }
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. A missing tag, a mirrored
     * orientation, any other value, or any exception while reading all give 0, meaning no
     * rotation.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            ExifInterface exif = new ExifInterface(imageUri.getPath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    private void onResult()
    {

    }
    /**
     * Storage access is needed before the captured file is read. If it is missing, the request
     * goes out under code 103 and onRequestPermissionsResult continues with onCameraReturn.
     */
    private void onCameraReturnWithCheckPerms()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
            return;
        }
        onCameraReturn();
    }
    private void onCameraReturn()
    {
        mImageUri = getImageUri(mFileTemp.getPath());

        init(mFileTemp);
    }
    /**
     * Only RESULT_OK is handled. Code 100 means the camera has already written mFileTemp. Code 101
     * means a picked image that is first copied into mFileTemp, so that rotation and the EXIF read
     * work on a local file. Any failure shows the exception message in a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {

        InputStream in = null;
        Utils.log("RESULT: " + requestCode + "," + resultCode);
        if (resultCode == RESULT_OK) {
            if(requestCode == 100)
            {
                onCameraReturnWithCheckPerms();
            }
            else if (requestCode == 101) {
                try {
                    Utils.log("URI: " + imageReturnedIntent.getData());
                    in = getContentResolver().openInputStream(imageReturnedIntent.getData());

                    FileOutputStream out = new FileOutputStream(mFileTemp);
                    copyStream(in, out);
                    out.close();
                    in.close();

                    mImageUri = getImageUri(mFileTemp.getPath());

                    init(mFileTemp);

                } catch (Exception e) {
                    Utils.log("ERR", e);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFileTemp != null) {
            // onCreate reads this key back, so the working file is found again after the activity
            // is recreated.
            outState.putString("file-temp", mFileTemp.getPath());
        }
    }

    public static Uri getImageUri(String path) {
        return Uri.fromFile(new File(path));
    }

    private void pickPic() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            return;
        }
        doPickPic();
    }

    /**
     * Deletes the previous working file and creates a new File object for it. The file itself is
     * written only when the pick returns in onActivityResult.
     */
    private void doPickPic() {
        if (mFileTemp != null && mFileTemp.exists()) {
            mFileTemp.delete();
            mFileTemp = null;
        }
        if (mFileTemp == null) {
            createTempFile();
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

        try {
            startActivityForResult(intent, 101);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No image source available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Code 100 needs the camera and storage grants in that order, 103 resumes reading a captured
     * photo, and 111 resumes the gallery pick. A denial only shows a toast, and the user must
     * start the action again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                doTakePic();
            } else {
                Toast.makeText(PictureCropActivity.this, "Camera's permission is denied", Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doTakePic();
            } else {
                Toast.makeText(PictureCropActivity.this, "Gallery's permission is denied", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCameraReturn();
            } else {
                Toast.makeText(PictureCropActivity.this, "Gallery's permission is denied", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doPickPic();
            } else {
                Toast.makeText(PictureCropActivity.this, "Storage's permission is denied", Toast.LENGTH_LONG).show();
            }
        }
    }
}
