package com.ixtafen.androidlib.storage;

import android.os.Environment;

public class StorageUtils {
    /**
     * canWriteExternal does not use these codes. It checks only the mount state.
     */
    public static final int EXTERNAL_MEDIA_WRITE_PERMISSION = 1; //Write to external storage
    public static final int EXTERNAL_MEDIA_READ_PERMISSION = 2;  //Read from external storage
    public static final int EXTERNAL_MEDIA_READWRITE_PERMISSION = 3; //Write and read from external storage
    public static final int INTERNAL_MEDIA_WRITE_PERMISSION = 4; //Write to internal storage
    public static final int INTERNAL_MEDIA_READ_PERMISSION = 5;  //Read from internal storage
    public static final int INTERNAL_MEDIA_READWRITE_PERMISSION = 6; //Write and read from internal storage
    
   
        
    /**
     * Can the external media be written? This method will verify if the
     * external media is mounted with read and write access.
     * 
     * @return boolean <code>true</code> when the media is writable,
     *               <code>false</code> if not.
     */
    public static boolean canWriteExternal() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable. Read-only, unmounted and removed media all return
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
        }
        return mExternalStorageAvailable;
    }
}
