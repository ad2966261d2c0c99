package com.ixtafen.androidlib.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers for streams, strings, dates, media URIs and link text.
 */
public class Utils {
    public static final String DATE_SEPARATOR = "-";
    
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed, and any I/O
     * error ends the copy silently.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];

            while (true) {
                int count = is.read(bytes, 0, bytes.length);
                
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Wrapper function to check for null/empty string
     * 
     * @param testString
     * @return true null if the string is null or empty, false if it's not
     */
    public static boolean isNullOrEmpty(String testString) {
        if (testString == null || testString.length() == 0 || testString.compareTo("") == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Wrapper function to check for null/empty string
     * 
     * @param strArray
     * @return true null if at least one of the strings is null or empty, false if it's not
     */
    public static boolean isNullOrEmpty(String[] strArray) {
        // A null or empty array counts as empty, and so does any single null or empty element.
        if (strArray == null || strArray.length == 0) {
            return true;
        }
        for (int i = 0; i < strArray.length; i++) {
            if (isNullOrEmpty(strArray[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * month is zero-based as in Calendar and must be 0..11. Day 5 with month 0 gives "5 January "
     * followed by the year. Names follow the default locale.
     */
    public static String getDateString(int day, int month, int year) {
        String separatorDate = " "; // separator between the day, month and year
        StringBuffer date = new StringBuffer();

        String monthString = new DateFormatSymbols().getMonths()[month];// get the month's name

        date.append(day); // append the day
        date.append(separatorDate); // append a separator
        date.append(monthString); // append the month
        date.append(separatorDate); // append the separator
        date.append(year);// append the year

        return date.toString();
    }

    /**
     * Convert a string timestamp to a <code>Calendar</code> object. The string timestamp must follow the pattern:
     * yyyy-MM-dd HH:mm:ss (24-hour clock)
     * 
     * @param timestamp
     */
    public static Calendar parseTimeStamp(String timestamp) throws Exception {
        // Parsing uses the default time zone and locale. A string that does not match throws
        // ParseException to the caller.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = sdf.parse(timestamp);
        Log.d("parseTimeStamp", sdf.format(d));

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        return cal;
    }

    /**
     * @return the current date and time as a string. The dateString follows the
     *         structure: DAY-MONTH-YEAR HOUR:MINUTE.
     */
    public static String getCurrentDateString() {
        // Calendar months start at 0, hence the +1. Only minutes get a leading zero, so 9 h 7 min
        // renders as "9:07".
        Calendar cal = Calendar.getInstance();
        StringBuffer date = new StringBuffer();

        date.append(cal.get(Calendar.DAY_OF_MONTH));
        date.append(DATE_SEPARATOR);
        date.append(cal.get(Calendar.MONTH) + 1);
        date.append(DATE_SEPARATOR);
        date.append(cal.get(Calendar.YEAR));
        date.append(" ");
        date.append(cal.get(Calendar.HOUR_OF_DAY));
        date.append(":");
        int minutes = cal.get(Calendar.MINUTE);

        if (minutes <= 9) {
            date.append("0");
        }
        date.append(minutes);

        return date.toString();
    }

    /**
     * @return the current date as a string. The dateString follows the
     *         structure: DAY + SEPARATOR + MONTH + SEPARATOR + YEAR . If the
     *         <code>monthByTheName</code> is set to <code>true</code>, then it
     *         returns the month by the month's name, if not, then the month is
     *         displayed by the number of the month.
     * 
     * @param separatorDate
     *            the separator is going to be used between the day and the month
     *            and between the month and the year.
     * @param includeTime
     *            if <code>true</code>, then the current time is added to the date
     *            string. The time part follows the structure: HOUR:MINUTE:SECOND.
     * @param monthByTheName
     *            if <code>true</code>, then the month is going to be displayed by
     *            the month's name.
     */
    public static String getCurrentDateString(String separatorDate, boolean includeTime, boolean monthByTheName) {
        Calendar cal = Calendar.getInstance();

        // invertDate is false here, so the day always comes first.
        return getDateString(cal, separatorDate, includeTime, false, monthByTheName);
    }

    /**
     * @return the date as a string. The dateString follows the structure: DAY +
     *         SEPARATOR + MONTH + SEPARATOR + YEAR . If the
     *         <code>monthByTheName</code> is set to <code>true</code>, then it
     *         returns the month by the month's name, if not, then the month is
     *         displayed by the number of the month.
     * 
     * @param cal
     *            the date to be returned as a string.
     * @param separatorDate
     *            the separator is going to be used between the day and the month
     *            and between the month and the year.
     * @param includeTime
     *            if <code>true</code>, then the time is added to the date
     *            string. The time part follows the structure: HOUR:MINUTE:SECOND.
     * @param invertDate
     *            if <code>true</code>, then the date is going to be displayed by
     *            the year in first place with the following pattern: YEAR +
     *            SEPARATOR + MONTH + SEPARATOR + DAY .
     * @param monthByTheName
     *            if <code>true</code>, then the month is going to be displayed by
     *            the month's name.
     */
    public static String getDateString(Calendar cal, String separatorDate, boolean includeTime, boolean invertDate, boolean monthByTheName) {
        // A null calendar returns null. A null or empty separator becomes "/".
        if (cal == null) {
            return null;
        }

        if (isNullOrEmpty(separatorDate)) {
            separatorDate = "/";
        }
        StringBuffer date = new StringBuffer();
        String month;
        if (monthByTheName) {
            // Month names come from the default locale.
            month = new DateFormatSymbols().getMonths()[cal.get(Calendar.MONTH)];
        }
        else {
            // The numeric month is padded to two digits: index 0 gives "01" and index 9 gives
            // "10".
            int dateAux = cal.get(Calendar.MONTH);
            if (dateAux < 9) {
                month = "0" + (dateAux + 1);
            }
            else {
                month = "" + (dateAux + 1);
            }
        }

        // Only the month is padded, not the day. Day 5 of the third month gives "5/03/" then the
        // year, or the year then "/03/5" when inverted.
        if (invertDate) {
            date.append(cal.get(Calendar.YEAR));
            date.append(separatorDate);
            date.append(month);
            date.append(separatorDate);
            date.append(cal.get(Calendar.DAY_OF_MONTH));
        }
        else {
            date.append(cal.get(Calendar.DAY_OF_MONTH));
            date.append(separatorDate);
            date.append(month);
            date.append(separatorDate);
            date.append(cal.get(Calendar.YEAR));
        }

        // Time uses the 24-hour clock with each field padded to two digits, so 9 h 5 min 3 s
        // becomes "09:05:03".
        if (includeTime) {
            String timeSeparator = ":";
            date.append(" ");
            int dateAux = cal.get(Calendar.HOUR_OF_DAY);
            if (dateAux < 10) {
                date.append("0" + dateAux);
            }
            else {
                date.append("" + dateAux);
            }

            dateAux = cal.get(Calendar.MINUTE);

            date.append(timeSeparator);

            if (dateAux < 10) {
                date.append("0" + dateAux);
            }
            else {
                date.append("" + dateAux);
            }

            dateAux = cal.get(Calendar.SECOND);

            date.append(timeSeparator);

            if (dateAux < 10) {
                date.append("0" + dateAux);
            }
            else {
                date.append("" + dateAux);
            }

        }

        return date.toString();
    }
    
    /**
     * Uses the default time zone. Day and month are both padded to two digits, and a null or empty
     * separator becomes DATE_SEPARATOR.
     */
    public static String getDateFromMilis(long milis, String separator) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milis);
        StringBuffer dateStr = new StringBuffer();
        
        if (isNullOrEmpty(separator)) {
            separator = Utils.DATE_SEPARATOR;
        }
        
        int dateAux = cal.get(Calendar.DAY_OF_MONTH);

        if (dateAux < 10) {
            dateStr.append(0);
        }

        dateStr.append(dateAux);
        dateStr.append(separator);

        dateAux = cal.get(Calendar.MONTH);

        // Index 8 is the ninth month, so below 9 means a single digit after the +1.
        if (dateAux < 9) {
            dateStr.append(0);
        }

        dateStr.append(dateAux + 1);
        dateStr.append(separator);

        dateStr.append(cal.get(Calendar.YEAR));

        return dateStr.toString();
    }

    public static String getDateTimeFromMilis(long milis, String separator) {
        // The calendar is rebuilt from the same millis, so date and time describe one instant. The
        // time is 24-hour and padded, for example 7 h 4 min 9 s gives "07:04:09".
        StringBuffer strBuff = new StringBuffer(getDateFromMilis(milis, separator));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milis);

        strBuff.append(" ");

        int dateAux = cal.get(Calendar.HOUR_OF_DAY);

        if (dateAux < 10) {
            strBuff.append(0);
        }

        strBuff.append(dateAux);
        strBuff.append(":");

        dateAux = cal.get(Calendar.MINUTE);

        if (dateAux < 10) {
            strBuff.append(0);
        }

        strBuff.append(dateAux);
        strBuff.append(":");

        dateAux = cal.get(Calendar.SECOND);

        if (dateAux < 10) {
            strBuff.append(0);
        }

        strBuff.append(dateAux);

        return strBuff.toString();
    }

    /**
     * Return just the digits of the string. Like "A1b2c3" -> "123"
     * 
     * @param str
     * @return the digits, or null if the string is null
     */
    public static String getOnlyNumerics(String str) {
        if (str != null) {
            StringBuffer strBuff = new StringBuffer();

            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);

                // Character.isDigit accepts any Unicode digit, not only ASCII 0-9.
                if (Character.isDigit(c)) {
                    strBuff.append(c);
                }
            }

            return strBuff.toString();
        }
        return null;
    }

    /**
     * Decode a UTF-8 URL encoded string.
     * 
     * @param url
     * @return the decoded string, the input unchanged if it is null or empty, or an empty string if decoding fails
     */
    public static String decodeURL(String url) {
        if (!isNullOrEmpty(url)) {
            try {
                // A '+' decodes to a space, as in form encoding.
                url = URLDecoder.decode(url, "UTF-8");
            }
            catch (Exception ex) {
                url = "";
            }
        }

        return url;
    }

    /**
     * Convert the URI to the direct file path.
     * 
     * @param context
     * @param contentUri
     * @return The path of the file pointed by the URI.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // The path comes from the DATA column of the first row, so the Uri must point to a media
        // store row.
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        try {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Convert the URI of an image to the string representation of its file name.
     * e.g. GlobalEntry.jpg@960x540.jpg
     * 
     * @param context
     * @param contentUri
     * @return one string corresponding to the filename.
     */
    public static String getImageFileNameFromURI(Context context, Uri contentUri) {
        // Reads DISPLAY_NAME from the first row, so the Uri must name a media store row.
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        try {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }
    
    
    /**
     * This is the same lookup as for images. DISPLAY_NAME is a MediaColumns field shared by images
     * and video.
     */
    public static String getVideoFileNameFromURI(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        try {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            return cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }

    /**
     * Wraps in <b> each piece that contains stringtobold, compared case-insensitively after
     * trimming. splitsequence is used as a regex by split but rejoined literally. Example: "Red
     * car, blue car" with "blue" and ", " gives "Red car, <b>blue car</b>".
     */
    public static String makeItBold(String text, String stringtobold, String splitsequence) {
        // Null or empty text or target returns text unchanged.
        if (isNullOrEmpty(new String[] { text, stringtobold })) {
            return text;
        }
        String[] splitstr = null;

        if (splitsequence != null) {
            splitstr = text.split(splitsequence);
        }
        else {
            // Without a split sequence, the whole text is one piece and is bolded entirely or not
            // at all.
            splitstr = new String[] { text };
        }

        if (splitstr != null) {
            int size = splitstr.length;
            StringBuffer result = new StringBuffer();
            String upperStringToBold = stringtobold.trim().toUpperCase();

            for (int i = 0; i < size; i++) {
                if (splitstr[i].toUpperCase().contains(upperStringToBold)) {
                    splitstr[i] = "<b>" + splitstr[i] + "</b>";
                }

                result.append(splitstr[i]);

                // The separator goes only between pieces. Trailing empty pieces dropped by split
                // are not restored.
                if (i < size - 1) {
                    result.append(splitsequence);
                }
            }

            text = result.toString();
        }
        return text;
    }

    /**
     * Verify if the value inside the string changes to boolean (1 == true).
     * 
     * @param boolStr
     * @return
     */
    public static boolean getBooleanFromString(String boolStr) {
        // Only the exact string "1" is true. "true", " 1" and null are all false.
        if (isNullOrEmpty(boolStr)) {
            return false;
        }
        else if (boolStr.compareTo("1") == 0) {
            return true;
        }

        return false;
    }

    /**
     * Verify if the string can be parsed into an int.
     * 
     * @param numberAsString
     *            The string to parse.
     * @return <code>true</code> The string was parsed. <code>false</code> The string wasn't parsed.
     */
    public static boolean isParsableToInt(String numberAsString) {
        boolean parsable = false;
        try {
            // Throwable is caught, so null and out-of-range values such as "2147483648" count as
            // not parsable.
            Integer.parseInt(numberAsString);
            parsable = true;
        }
        catch (Throwable nfe) {
            parsable = false;
        }

        return parsable;
    }

    public static String htmlLinkWrapper(String link, String label) {
        String result = null;

        // Returns null if either argument is null. Otherwise the anchor is built from the two
        // strings exactly as given.
        if (link != null && label != null) {
            StringBuffer strLink = new StringBuffer("<a href=\"");
            strLink.append(link);
            strLink.append("\">");
            strLink.append(label);
            strLink.append("</a>");

            result = strLink.toString();
        }
        return result;
    }

    /**
     * Strip the unwanted underline lines in the HTML text shown in a <code>TextView</code>.
     *  
     * @param textView
     */
    public static void stripUnderlines(TextView textView) {
        // Setting the movement method first makes the TextView hold its text as a Spannable, which
        // the cast below relies on.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // Each span is replaced over the same range with the same URL, so only the underline
            // changes.
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super sets the link colour and underline first. Turning the underline off afterwards
            // keeps the colour.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Add the content of the donor list to the receptor list, either at its end or at its start
     * keeping the donor's order. A new list is created if the receptor is null.
     * 
     * @param receptor
     * @param donor
     * @param addToTheEnd
     * @return the receptor list
     */
    public static ArrayList addArrayLisContent2ArrayList(ArrayList receptor, ArrayList donor, boolean addToTheEnd) {
        if(receptor == null) {
            receptor = new ArrayList();
        }
        if(donor == null || donor.size() == 0){
            return receptor;
        }
        int size = donor.size();
        
        // The receptor is modified in place and also returned.
        if(addToTheEnd) {
            for (int i = 0; i < size; i++) {
                receptor.add(donor.get(i));
            }
        }else{
            // Inserting at index 0 from the last donor element backwards keeps donor order:
            // receptor [x] with donor [a, b] becomes [a, b, x].
            for (int i = size; i > 0; i--) {
                receptor.add(0, donor.get(i-1));
            }
        }
        
        return receptor;
    }
}
