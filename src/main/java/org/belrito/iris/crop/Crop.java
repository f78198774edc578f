package org.belrito.iris.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import org.belrito.iris.util.PreferenceUtil;

import java.io.File;

/**
 * The avatar crop request. Cropping (output, asSquare, start with request code 6709), the gallery
 * pick (pickImage, request code 9162) and reading the result (getOutput, getError) come from the
 * android-crop library; this class adds taking a new photo with the camera app.
 */
public class Crop extends com.soundcloud.android.crop.Crop {

    public static final int REQUEST_CAPTURE = 1200;

    /**
     * Preference key of the path of the file the camera app was last asked to write. It stays set
     * after the capture, and outlives this process while the camera app is in front, so the
     * result handler can read the photo back.
     */
    private static final String PHOTO_PATH = "CAPTURE_PHOTO_PATH";

    public Crop(Uri source) {
        super(source);
    }

    /**
     * Asks the camera app for a photo written to a new file in the app's pictures directory. The
     * result comes back to the activity with request code 1200; getPhoto() then gives the file.
     */
    public static void captureImage(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File photo = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        PreferenceUtil.setAppInfo(PHOTO_PATH, photo.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        try {
            activity.startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, com.soundcloud.android.crop.R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return the path of the last photo requested from the camera, or null before any capture
     */
    public static String getPhoto() {
        return PreferenceUtil.getAppInfo(PHOTO_PATH, null);
    }
}
