package com.ixtafen.androidlib.media.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.ixtafen.androidlib.storage.StorageUtils;

import java.io.File;

public class CameraUtils {

    /**
     * Dispatches an intent to take a picture.
     * 
     * @param ctxt The current context
     * @param folder The folder where the image is going to be stored
     * @param filename The image filename
     * @param requestCode The request code value that's going to be answered by the camera app
     * @return Uri The image writen into the external storage, or null if the image could not be written.
     * @see Activity.startActivityForResult
     */
    public static Uri takePicture(Context ctxt, String folder, String filename, int requestCode) throws Exception {
        // The returned Uri is the one handed to the camera app, so the caller reads the picture
        // from it once the result for requestCode arrives.
        Uri outputFileUri;
        if(StorageUtils.canWriteExternal()){
            File imagesFolder = new File(folder);
            String imagesFolderPath = imagesFolder.toString().toLowerCase();
            String imagesFolderName = imagesFolder.getName().toLowerCase();

            ContentValues image = new ContentValues();
            image.put(Images.Media.TITLE, "Image");
            // The bucket id is the hash of the lower-cased folder path, so one folder always maps
            // to the same bucket regardless of letter case.
            image.put(Images.ImageColumns.BUCKET_ID, imagesFolderPath.hashCode());
            image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, imagesFolderName);
            image.put(Images.Media.MIME_TYPE, "image/jpeg");
            image.put(Images.Media.DESCRIPTION, "Image capture by camera");
            // Folder and filename are joined with no separator, so folder must end with a slash.
            image.put(Images.Media.DATA, folder + filename);
            outputFileUri = ctxt.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, image);
        }else{
            // Example: "/sdcard/photos/" becomes "photos". Every slash is dropped, so
            // "/sdcard/a/b/" collapses into the single directory name "ab".
            String folder_withoutsdcard = folder.replace("/sdcard/", "").replace("/", "");
            // Unlike the external branch, this path appends ".jpg" to the filename.
            String internalStoragePath = ctxt.getDir(folder_withoutsdcard,
                    Context.MODE_PRIVATE).getPath() + "/" + filename + ".jpg";
            File output = new File(internalStoragePath);
            outputFileUri = Uri.fromFile(output);
        }
        // ctxt must be an Activity, because the intent is started for a result. Any other Context
        // fails the cast.
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        ((Activity)ctxt).startActivityForResult(i, requestCode);
        return outputFileUri;
    }

    /**
     * Dispatches an intent to take a video.
     * 
     * @param ctxt The current context
     * @param folder Not used
     * @param filename Not used
     * @param requestCode The request code value that's going to be answered by the camera app
     * @return Uri Always null; the camera app chooses where the video is stored.
     * @see Activity.startActivityForResult
     */
    public static Uri takeVideo(Context ctxt, String folder, String filename, int requestCode) throws Exception {
        Uri outputFileUri = null;
        // As in takePicture, ctxt must be an Activity for the cast below.
        Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        ((Activity)ctxt).startActivityForResult(i, requestCode);
        return outputFileUri;
    }
}
