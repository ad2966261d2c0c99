/*
 * Keeps the IDs of images the user has flagged in the private "images" SharedPreferences, stored
 * as one string. The list is written with Arrays.toString and read back by stripping brackets and
 * splitting on ", ", so IDs "a" and "b" are saved as "[a, b]" and read as the list a, b. flagImage
 * and unflagImage each read the whole list, change it and write it back.
 */
package com.ixtafen.weeronline.photofeature;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class FlagImageHelper {

    private static final String PREFS_NAME = "images";
    private static final String PROPERTY_FLAGGED_IMAGES = "flagged_images";
    private static final int MAX_BUFFER = 1000;

    public static void flagImage(Context ctx, String imageId){
        ArrayList<String> imagesFlagged = getFlaggedImages(ctx);
        // Duplicates are never added, so flagging an image twice changes nothing.
        if(!imagesFlagged.contains(imageId)) {
            imagesFlagged.add(imageId);

            // The list grows by at most one per call, so removing index 0, the oldest ID, keeps it
            // at MAX_BUFFER entries.
            if(imagesFlagged.size() > MAX_BUFFER){
                imagesFlagged.remove(0);
            }

            saveImagesFlagged(ctx, imagesFlagged);
        }
    }

    public static void unflagImage(Context ctx, String imageId){
        ArrayList<String> imagesFlagged = getFlaggedImages(ctx);
        if(imagesFlagged.contains(imageId)) {
            imagesFlagged.remove(imageId);
            saveImagesFlagged(ctx, imagesFlagged);
        }

    }

    public static ArrayList<String> getFlaggedImages(Context ctx){
        SharedPreferences images = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String tempList = images.getString(PROPERTY_FLAGGED_IMAGES, "");

        return toArrayList(tempList);
    }

    private static void saveImagesFlagged(Context ctx, ArrayList<String> imagesFlagged) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PROPERTY_FLAGGED_IMAGES, toStringList(imagesFlagged));
        editor.commit();
    }

    private static String toStringList(ArrayList<String> imagesFlagged) {
        return Arrays.toString(imagesFlagged.toArray());
    }

    private static ArrayList<String> toArrayList(String list) {
        // An ID containing "[", "]" or ", " would not survive this round trip, as those sequences
        // are treated as delimiters.
        String items [] = list.replace("[","").replace("]","").split(", ");
        return new ArrayList<String>(Arrays.asList(items));
    }
}
