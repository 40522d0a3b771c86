/*
 * Opens a chooser on the gallery and, when a MediaStore entry could be created for it, on the
 * camera, then hands the result to a PicturePickerHandler as an input stream. takePicture must
 * come first, because makePickIntent stores the camera output Uri that handleOnActivityResult
 * later reads and clears. That method deletes the entry when it goes unused, which happens when
 * the user cancels or the gallery answers. Only the camera Uri goes into a Parcel, so the callback
 * must be set again after the controller is restored.
 */
package com.obdalia.remote.core.ui.common.picture;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.selvara.logutils.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Lets the user pick a picture from the gallery or take one with the camera, and hands the result
 * to its handler. The camera writes to an output the controller keeps, which is why it is kept in
 * the saved state of its screen.
 */
public class PicturePickerController implements Parcelable {

    /**
     * Both takePicture variants send this code, and it is the only one handleOnActivityResult acts
     * on, so other requests of the same screen must not use it.
     */
    public static final int REQUEST_CODE = 0x7E1;

    public interface PicturePickerHandler {
        void didPickPicture(InputStream inputStream, Uri uri);

        void didFailToPickPicture(Exception exception);

        void didCancelPickPicture();
    }

    /**
     * The MediaStore entry the camera writes into: set by makePickIntent, cleared by
     * handleOnActivityResult, and null when the camera was not offered.
     */
    private Uri cameraOutputUri = null;
    /**
     * Not parcelled; while it is null, every outcome is dropped without notice.
     */
    private PicturePickerHandler callback = null;

    public PicturePickerController() {
    }

    private PicturePickerController(Parcel in) {
        // Restores only the camera Uri, which leaves the callback null.
        this.cameraOutputUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public void setCallback(PicturePickerHandler callback) {
        this.callback = callback;
    }

    public void takePicture(Context context, Fragment fragment) {
        fragment.startActivityForResult(makePickIntent(context), REQUEST_CODE);
    }

    public void takePicture(Activity activity) {
        activity.startActivityForResult(makePickIntent(activity), REQUEST_CODE);
    }

    /**
     * Hands the picked picture to the handler. Results of other requests are left alone.
     */
    public void handleOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Taken and cleared before any branch, so a repeated result for the same request finds no
        // camera entry to delete or fall back on.
        final Uri cameraUri = this.cameraOutputUri;
        this.cameraOutputUri = null;
        final Uri pickedUri = (data != null) ? data.getData() : null;
        // On cancel, the empty camera entry is removed before the handler hears of it.
        if (resultCode != Activity.RESULT_OK) {
            deleteCameraOutput(context, cameraUri);
            if (callback != null) {
                callback.didCancelPickPicture();
            }
            return;
        }
        // A Uri in the result data means the gallery answered, so the camera entry goes unused and
        // is deleted. With no data, the camera entry is read instead.
        final Uri uri = (pickedUri != null) ? pickedUri : cameraUri;
        if (pickedUri != null) {
            deleteCameraOutput(context, cameraUri);
        }
        try {
            if (uri == null) {
                throw new FileNotFoundException("no picture was returned");
            }
            // This method never closes the stream; it passes to the handler as it is.
            final InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new FileNotFoundException("cannot open " + uri);
            }
            if (callback != null) {
                callback.didPickPicture(inputStream, uri);
            }
        } catch (FileNotFoundException | SecurityException e) {
            if (callback != null) {
                callback.didFailToPickPicture(e);
            }
        }
    }

    /**
     * A chooser on the gallery, with the camera offered beside it when an output can be made
     * for it.
     */
    private Intent makePickIntent(Context context) {
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        final Intent chooser = Intent.createChooser(galleryIntent, null);

        // Cleared first, so a failed insert leaves null and the camera is left out of the chooser.
        this.cameraOutputUri = null;
        try {
            // Creates an empty image entry in shared storage for the camera to fill; it stays
            // there until it is deleted on cancel or when the gallery is chosen.
            this.cameraOutputUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } catch (RuntimeException e) {
            Log.w(getClass().getName(), "no output for the camera: " + e.getLocalizedMessage());
        }
        if (this.cameraOutputUri != null) {
            final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraOutputUri);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        return chooser;
    }

    /**
     * Does nothing on null, and a failed delete is only logged, so the result still reaches the
     * handler.
     */
    private static void deleteCameraOutput(Context context, Uri cameraUri) {
        if (cameraUri == null) {
            return;
        }
        try {
            context.getContentResolver().delete(cameraUri, null, null);
        } catch (RuntimeException e) {
            Log.w(PicturePickerController.class.getName(), "cannot delete the camera output: " + e.getLocalizedMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the camera Uri, matching what the Parcel constructor reads back.
        dest.writeParcelable(this.cameraOutputUri, flags);
    }

    public static final Parcelable.Creator<PicturePickerController> CREATOR = new Parcelable.Creator<PicturePickerController>() {
        @Override
        public PicturePickerController createFromParcel(Parcel source) {
            return new PicturePickerController(source);
        }

        @Override
        public PicturePickerController[] newArray(int size) {
            return new PicturePickerController[size];
        }
    };
}
