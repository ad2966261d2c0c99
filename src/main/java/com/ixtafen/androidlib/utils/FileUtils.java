package com.ixtafen.androidlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {

    /**
     * Save the given bitmap to a folder with the specified name
     * in the phone's gallery.
     * The folders will be created if they don't exist.
     * The file will be overwritten if it exists
     * 
     * @param mBitmap
     * @return The path of the file saved, null if the save failed
     */
    public static String saveImageToPhone(Context ctx, Bitmap mBitmap, String filename, String folders) {
        // Every exception in the body is swallowed, so null is the only failure signal.
        String toReturn = null;
        
        try {
            String folderpath = Environment.getExternalStorageDirectory().toString() + "/" + folders + "/";
            File folder = new File(folderpath);
            // Example: folders "pics" and filename "a" give <external root>/pics//a.png, because
            // folderpath already ends in a slash.
            String fullpath = folderpath + "/" + filename + ".png";
            File file = new File(fullpath);
            
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            
            if (folder.isDirectory() && !file.exists()) {
                file.createNewFile();
            }
            // This is reached only when the directory and file exist. Otherwise null is returned
            // with nothing written.
            if (file.exists()) {
                FileOutputStream fileOutputStream = new FileOutputStream(fullpath);
                BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                try {
                    // PNG is lossless, so the quality value 100 is ignored by the encoder.
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    
                    bos.flush();
                } finally {
                    bos.close();
                }
                
                // The gallery insert comes after the stream is closed, so the whole file is on
                // disk when it is read.
                MediaStore.Images.Media.insertImage(ctx.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                toReturn = fullpath;
            }
        } catch (Exception e) {}
        
        return toReturn;
    }

    /**
     * Given a Uri, this method will encode the desired file to a Base64 string.
     * 
     * @param ctx - a context
     * @param fileUri - the URI of the file to be encoded
     * @return a String with the Base64 encoded file 
     */
    public static String encodeFileToBase64(Context ctx, Uri fileUri){
        // A null context or Uri gives null, and so does any read or encode failure.
        if(ctx != null && fileUri != null){
            String absoluteFilePath;
            FileInputStream fis;
            byte[] imageBytes;
            String base64String;
            
            try{
                // The Uri must resolve through the media store to a file path.
                absoluteFilePath = Utils.getRealPathFromURI(ctx, fileUri);
                fis = new FileInputStream(absoluteFilePath);
                try {
                    imageBytes = new byte[fis.available()];
                    
                    fis.read(imageBytes);
                } finally {
                    fis.close();
                }
                
                System.gc();
                
                // The whole file and its Base64 text sit in memory together. The text is about 4/3
                // of the file size, so a 3 MB file gives about 4 MB.
                base64String = Base64.encodeBytes(imageBytes);
                
                System.gc();
                
                return base64String;
            }catch(Exception e){}
            
        }
        return null;
    }
}
