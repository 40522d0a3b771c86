/*
 * Loads an image from a URI as a bitmap that is downsampled toward a target size and rotated by
 * its EXIF orientation. loadBitmap decodes in two passes: a bounds-only pass reads the original
 * dimensions, then the stream is reopened and fully decoded with a sample size.
 * loadBitmapIntoImageView takes the target size from the view and sets the bitmap when one was
 * produced.
 */
package com.obdalia.remote.core.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdalia.remote.core.R;
import com.selvara.logutils.Log;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapRotationHelper
{

    public static boolean loadBitmapIntoImageView(Context context, ImageView imageView, Uri uri)
    {
        int imageViewWidth = imageView.getWidth();
        // Before layout the view reports width 0, so the width from its layout params is used
        // instead.
        if (imageViewWidth == 0)
        {
            imageViewWidth = imageView.getLayoutParams().width;
        }

        int imageViewHeight = imageView.getHeight();
        if (imageViewHeight == 0)
        {
            imageViewHeight = imageView.getLayoutParams().height;
        }

        final Bitmap bitmap = loadBitmap(context, uri, imageViewWidth, imageViewHeight);

        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }

        // Returns false, and leaves the view untouched, when the image could not be opened or
        // decoded.
        return bitmap != null;
    }

    public static Bitmap loadBitmap(Context context, Uri uri, int width, int height)
    {
        InputStream input = null;

        try
        {
            // A missing file is only logged, while a permission failure shows a toast. Either way
            // the stream stays null and the method returns null.
            input = context.getContentResolver().openInputStream(uri);
        }
        catch (FileNotFoundException e)
        {
            Log.e(BitmapRotationHelper.class.getName(), "cannot load picture stream, FileNotFoundException: " + e.getLocalizedMessage());
        }
        catch (SecurityException e)
        {
            Toast.makeText(context, R.string.invalid_picture_error, Toast.LENGTH_SHORT).show();
        }

        if (input == null)
        {
            Log.e(BitmapRotationHelper.class.getName(), "cannot load picture stream !");
            return null;
        }

        //The DecodeStream function returns null, can't know the real width of height of the image.. then need to go through this process.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds, decoding fills outWidth and outHeight without allocating
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, bounds);
        // The bounds pass consumed the stream, so it is closed and the URI is opened again for the
        // real decode.
        Util.closeQuietly(input);

        try
        {
            input = context.getContentResolver().openInputStream(uri);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            input = null;
        }

        if (input == null)
        {
            Log.e(BitmapRotationHelper.class.getName(), "cannot load picture stream !");
            return null;
        }

        int originalWidth = bounds.outWidth;
        int originalHeight = bounds.outHeight;
        // Integer ratios of original to target size. For a 4000x3000 image into 1000x1000 they are
        // 4 and 3, and the larger, 4, is used.
        int widthRatio = originalWidth / width;
        int heightRatio = originalHeight / height;
        int maxRatio = Math.max(widthRatio, heightRatio);

        //We need to apply this to load a bitmap with a less memory size.
        bounds.inJustDecodeBounds = false;
        // The decoder rounds inSampleSize down to a power of two, and values of 1 or less mean no
        // downsampling. A ratio of 3 therefore decodes at half size.
        bounds.inSampleSize = maxRatio;
        bounds.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bounds);
        Util.closeQuietly(input);

        int rotationAngle = 0;
        try
        {
            // Orientation is read from the file at the URI's path and defaults to 1 when the tag
            // is absent. A read failure is logged and leaves the angle at 0.
            File f = new File(uri.getPath());
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            // Only the three pure rotations set an angle; any other value, including the flipped
            // orientations, leaves 0.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                {
                    rotationAngle = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180:
                {
                    rotationAngle = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270:
                {
                    rotationAngle = 270;
                    break;
                }
            }

            Log.v(BitmapRotationHelper.class.getName(), "Exif orientation: " + orientation);
        }
        catch (IOException e)
        {
            Log.e(BitmapRotationHelper.class.getName(), "cannot rotate picture: " + e.getLocalizedMessage());
        }

        // The stream may not contain a decodable image
        if (bitmap == null)
        {
            return null;
        }

        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngle);

        // The rotation matrix is applied with filtering. A 90 or 270 degree turn swaps the sides,
        // so a 1000x750 decode becomes 750x1000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
    }
}
