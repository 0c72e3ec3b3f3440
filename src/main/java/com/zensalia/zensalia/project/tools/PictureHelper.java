package com.zensalia.zensalia.project.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Profile picture helpers: the camera-or-gallery picker and the picture file,
 * files/CCUser_<userId>_profile_pic.jpg.
 */
public class PictureHelper {

    /**
     * Request code of the permission request; ProfileTabFragment reopens the picker on it.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 2;
    /**
     * Request code of the picker; the activity hands its result to saveProfilePicture.
     */
    public static final int REQUEST_CODE_PICK_PICTURE = 3;

    /**
     * Asks for the camera and storage permissions when one is missing (request code 2).
     * Otherwise opens a chooser between the gallery and the camera, for result under
     * REQUEST_CODE_PICK_PICTURE.
     */
    public static void cameraGalleryIntent(Activity activity) {
        if (activity == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
            return;
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooser = Intent.createChooser(galleryIntent, activity.getString(R.string.picture_chooser_title));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {cameraIntent});
        activity.startActivityForResult(chooser, REQUEST_CODE_PICK_PICTURE);
    }

    /**
     * Turns the picker's result into a Bitmap (the camera's "data" thumbnail, or the picked
     * image's content) and saves it as the current user's profile picture. Returns the saved file,
     * or null when the result holds no readable picture.
     */
    public static File saveProfilePicture(Activity activity, Intent data) {
        if (data == null) {
            return null;
        }
        Bitmap bitmap = null;
        Bundle extras = data.getExtras();
        if (extras != null && extras.get("data") instanceof Bitmap) {
            bitmap = (Bitmap) extras.get("data");
        } else if (data.getData() != null) {
            Uri uri = data.getData();
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException | SecurityException e) {
                Log.d("PROFILPIC", "cannot read " + uri + ": " + e);
            }
        }
        if (bitmap == null) {
            return null;
        }

        File file = new File(activity.getFilesDir(), "CCUser_" + ApiManager.getInstance().getUserId(activity) + "_profile_pic.jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } catch (IOException e) {
            Log.d("PROFILPIC", "cannot save " + file + ": " + e);
            return null;
        }
        return file;
    }

    /**
     * The picture in file, or null when the file is absent or not an image.
     */
    public static Bitmap getImageBitmap(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
