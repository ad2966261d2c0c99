/*
 * Each public method builds its URL with url() and reads the answer through data() or list().
 * These go through get(), which serves a cached file or fetches and stores the answer, before
 * ServerDataModel turns the text into a JSONObject. items() maps a JSON array to models with the
 * factory it is given. Posts go through post() and answer() and never touch the cache. Most
 * failures, whether HTTP or I/O, are logged and come back as null.
 */
package com.ixtafen.weeronline.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.RunDateTimeModel;
import com.ixtafen.weeronline.ServerDataModel;
import com.ixtafen.weeronline.SmallDayModel;
import com.ixtafen.weeronline.StatusWrapper;
import com.ixtafen.weeronline.WeatherSymbolModel;
import com.ixtafen.weeronline.cache.CacheManager;
import com.ixtafen.weeronline.cache.CachePolicy;
import com.ixtafen.weeronline.forecast.PlotLocationModel;
import com.ixtafen.weeronline.forecast.RadarImageModel;
import com.ixtafen.weeronline.photofeature.ImageMetaDataModel;
import com.ixtafen.weeronline.photofeature.PhotoModel;
import com.ixtafen.weeronline.photofeature.SingleImageModel;
import com.ixtafen.weeronline.photofeature.UploadImageModel;
import com.ixtafen.weeronline.recreation.PollenItemModel;
import com.ixtafen.weeronline.recreation.PollenSectionModel;
import com.ixtafen.weeronline.recreation.RecreationScoreModel;
import com.ixtafen.weeronline.recreation.RecreationTypeModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Function;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the weather API. A request is a GET of {@code <api_base_url>/<command>/<format>/<arg>/...}
 * (uploads are POSTs); an answer is read through ServerDataModel. An answer whose command has a cache
 * policy is kept in that policy's folder under the name CacheManager gives the URL, and is read from
 * there, marked "cached", until the policy expires; a cached file met with an expired policy renews
 * the policy (CachePolicy.removeCachedData). Every call blocks, so callers run it off the UI thread.
 */
public class APIHelper {
    /** While set, the upload entity drops its writes (see ProgressMultiPartEntity) and no upload starts. */
    public static volatile boolean sCancel = false;
    /**
     * The running upload's connection, kept so that cancelImageUpload, called from another thread,
     * can reach it; uploadImage's finally clears it.
     */
    private static volatile HttpURLConnection sUpload;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Null both when the fetch fails and when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getBitmap(Context context, String url) {
        byte[] bytes = getBytesFromImageURL(context, url);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Passing text as false means a cache hit returns the file's bytes unchanged, without the
     * "cached" prefix that would spoil image data.
     */
    public static byte[] getBytesFromImageURL(Context context, String url) {
        return get(context, url, false);
    }

    /**
     * Returns null, not an empty list, when the request fails or the answer has no RecreationTypes
     * array.
     */
    public static ArrayList<RecreationTypeModel> getRecreationTypes(Context context, String format) {
        return list(context, url(context, "recreation-types", format), "RecreationTypes", RecreationTypeModel::new);
    }

    public static ArrayList<WeatherSymbolModel> getWeatherSymbols(Context context, String format) {
        return list(context, url(context, "weathersymbols", format), "Symbols", WeatherSymbolModel::new);
    }

    /**
     * Unlike getWeatherSymbols, the result passes through orEmpty, so callers get an empty list
     * instead of null on any failure.
     */
    public static ArrayList<WeatherSymbolModel> getUVIndexSymbols(Context context, String format) {
        return orEmpty(list(context, url(context, "uvsymbols", format), "Symbols", WeatherSymbolModel::new));
    }

    public static ArrayList<WeatherSymbolModel> getWeatherScoreSymbols(Context context, String format) {
        return orEmpty(list(context, url(context, "weatherdigitsymbols", format), "Symbols", WeatherSymbolModel::new));
    }

    public static LocationModel getCurrentLocation(Context context, String format, String latitude, String longitude) {
        // The data object itself is the location; null when the request failed.
        return location(data(context, url(context, "current-location", format, latitude, longitude)));
    }

    public static ArrayList<LocationModel> searchLocation(Context context, String format, String text, String max) {
        // url() encodes text with Uri.encode, so spaces or slashes in the search stay inside one
        // path segment.
        return list(context, url(context, "search-location", format, text, max), "Locations", APIHelper::location);
    }

    public static ArrayList<LocationModel> getNearbyLocations(Context context, String format, String cityID, String max) {
        return list(context, url(context, "nearby-location", format, cityID, max), "Locations", APIHelper::location);
    }

    /** Periods of the interval ("1D", "3H") from offset to last, both counted in the interval's unit (days or hours). */
    public static ArrayList<DayModel> getWeatherDetails(Context context, String format, String cityID, String interval, String offset, String last) {
        // With a null format, interval "1D", offset "0" and last "2", the URL is
        // <api_base_url>/weather-details/json/<cityID>/1D/0/2.
        return list(context, url(context, "weather-details", format, cityID, interval, offset, last), "Days", DayModel::new);
    }

    public static LocationModel getBackgroundWeatherMap(Context context, String format, String countryID, int x, int y) {
        return location(data(context, url(context, "background-weathermap", format, countryID, x, y)));
    }

    /** The city's x and y on the 512 pixel wide country map; 0, 0 when unknown. */
    public static int[] getCityPointer(Context context, String format, String cityID) {
        JSONObject data = data(context, url(context, "locations", format, cityID));
        // new int[2] holds {0, 0}, and optInt also reads a missing PosX or PosY as 0.
        return data == null ? new int[2] : new int[] { data.optInt("PosX"), data.optInt("PosY") };
    }

    /** The country with its radar frames, or null when it has none. */
    public static LocationModel getRainRadarImages(Context context, String format, String countryID, String imageSize, String imageFormat, int x, int y) {
        JSONObject data = data(context, url(context, "rainradar", format, countryID, imageSize, imageFormat, x, y));
        // A failed request, a missing RadarImages array and an empty one all end in null.
        ArrayList<RadarImageModel> images = data == null ? null : items(data.optJSONArray("RadarImages"), RadarImageModel::new);
        if (images == null || images.isEmpty()) {
            return null;
        }
        // data cannot be null here, because images came from it, so location() returns a model.
        LocationModel location = location(data);
        location.setRadarImages(images);
        return location;
    }

    public static ArrayList<PlotLocationModel> getWeatherMapSymbols(Context context, String format, String countryID, String interval, String offset, String last) {
        return list(context, url(context, "weathermap-symbols", format, countryID, interval, offset, last), "PlotLocations", APIHelper::plotLocation);
    }

    public static ArrayList<PlotLocationModel> getWindMapSymbols(Context context, String format, String countryID, String interval, String offset, String last) {
        return list(context, url(context, "windmap-symbols", format, countryID, interval, offset, last), "PlotLocations", APIHelper::plotLocation);
    }

    public static ArrayList<PlotLocationModel> getDigitMapSymbols(Context context, String format, String countryID, String recreationID, String interval, String offset, String last) {
        return list(context, url(context, "digitmap-symbols", format, countryID, recreationID, interval, offset, last), "PlotLocations", APIHelper::plotLocation);
    }

    public static LocationModel getWeatherText(Context context, String format, String geoID, String offset) {
        return location(data(context, url(context, "weathertext", format, geoID, offset)));
    }

    public static RunDateTimeModel getMOSUpdateTime(Context context, String format) {
        // The fixed "mos" becomes its own path segment: <api_base_url>/updatetime/json/mos.
        JSONObject data = data(context, url(context, "updatetime", format, "mos"));
        return data == null ? null : new RunDateTimeModel(data);
    }

    public static RunDateTimeModel getRainRadarUpdateTime(Context context, String format, String countryID) {
        JSONObject data = data(context, url(context, "updatetime", format, "rainradar", countryID));
        return data == null ? null : new RunDateTimeModel(data);
    }

    /** Today's score codes: the general one first, then one per recreation type. */
    public static ArrayList<String> getRecreationScores(Context context, String format, String cityID) {
        // Same command as the overload below but with fewer path segments; each entry is reduced
        // to its weather digit string.
        return list(context, url(context, "weatherdigits", format, cityID), "RecreationScores", json -> new RecreationScoreModel(json).getWeatherDigit());
    }

    public static ArrayList<RecreationScoreModel> getRecreationScores(Context context, String format, String cityID, String recreationID, String interval, String offset, String last) {
        return list(context, url(context, "weatherdigits", format, cityID, recreationID, interval, offset, last), "RecreationScores", RecreationScoreModel::new);
    }

    public static ArrayList<PollenSectionModel> getHayfeverDetails(Context context, String format, String cityID, String offset, String last) {
        // Two levels are nested: each section gets its PollenItems, and each item its Days. At
        // either level a missing array gives null, because items() returns null for it.
        return list(context, url(context, "hayfever-details", format, cityID, offset, last), "PollenSections", json -> {
            PollenSectionModel section = new PollenSectionModel(json);
            section.setPollenSectionName(json.optString("PollenSectionName"));
            section.setPollenItems(items(json.optJSONArray("PollenItems"), item -> {
                PollenItemModel pollen = new PollenItemModel(item);
                pollen.setDays(items(item.optJSONArray("Days"), DayModel::new));
                return pollen;
            }));
            return section;
        });
    }

    public static StatusWrapper getGalleryStatus(Context context, String format, String cityID) {
        JSONObject data = data(context, url(context, "gallery-status", format, cityID));
        // optLong and optInt read missing fields as 0.
        return data == null ? null : new StatusWrapper(data.optLong("TimeOfLastUpdate"), data.optInt("Status"));
    }

    public static int getNumberImageByGeoID(Context context, String language, String format, String cityID) {
        JSONObject data = data(context, url(context, "gallery-count", format, cityID, language));
        // Returns 0 both for a real count of zero and for a failed request.
        return data == null ? 0 : data.optInt("Count");
    }

    /** Up to count photos of the city, newest first, after the photo afterImageID (0: from the newest). */
    public static ArrayList<PhotoModel> getThumbnailsByGeoID(Context context, String language, String format, String cityID, int width, int height, int count, int afterImageID) {
        // For example, width 100, height 80, count 20 and afterImageID 0 give
        // .../gallery-thumbnails/json/<cityID>/<language>/100/80/20/0. A null language is dropped
        // by url(), which moves the numbers one segment to the left.
        return list(context, url(context, "gallery-thumbnails", format, cityID, language, width, height, count, afterImageID), "Images", PhotoModel::new);
    }

    public static ImageMetaDataModel getMetaDataModel(Context context, String language, String format) {
        // A null language falls back to the device locale's language code.
        JSONObject data = data(context, url(context, "gallery-metadata", format, language != null ? language : context.getResources().getConfiguration().locale.getLanguage()));
        return data == null ? null : new ImageMetaDataModel(data);
    }

    public static SingleImageModel getSingleImageModel(Context context, String language, String format, PhotoModel photoModel) {
        JSONObject data = data(context, url(context, "gallery-image", format, photoModel.getmImageID()));
        if (data == null) {
            return null;
        }
        SingleImageModel model = new SingleImageModel(photoModel);
        model.setFullScreenImageUrl(data.optString("FullScreenUrl"));
        model.setDateCreated(data.optString("DateCreated"));
        HashMap<String, String> values = new HashMap<String, String>();
        JSONObject json = data.optJSONObject("Values");
        // Without a Values object the loop runs over an empty iterator, so the model gets an empty
        // map rather than null.
        for (Iterator<String> keys = json != null ? json.keys() : new ArrayList<String>().iterator(); keys.hasNext();) {
            String key = keys.next();
            values.put(key, json.optString(key));
        }
        model.setValues(values);
        return model;
    }

    /** True when the server counted the flag. */
    public static boolean setFlagImage(Context context, String format, String imageID) {
        // Posts an empty body. The result is true only when answer() gives an object, which needs
        // HTTP 200 and a data object from ServerDataModel.
        return post(context, url(context, "gallery-flag", format, imageID), "application/json", new byte[0]) != null;
    }

    /** A token under which the server keeps the photo's details until the photo itself arrives. */
    public static String getStringToken(Context context, String language, String format, JSONObject metaData) {
        // The metadata goes out as UTF-8 JSON text. optString(key, null) keeps a missing Token as
        // null rather than "".
        JSONObject data = post(context, url(context, "gallery-token", format), "application/json; charset=utf-8", metaData.toString().getBytes(UTF8));
        return data == null ? null : data.optString("Token", null);
    }

    /** Sends the photo file with its token and city; returns the new image id, or null when it failed or was cancelled. */
    public static String uploadImage(Context context, String format, UploadImageModel model, ProgressMultiPartEntity.ProgressListener listener) {
        // A cancel flag that is already set refuses the upload before any connection is opened.
        if (sCancel) {
            return null;
        }
        try {
            ProgressMultiPartEntity entity = new ProgressMultiPartEntity(listener);
            entity.addPart(UploadImageModel.TOKEN_KEY, new StringBody(model.getToken(), UTF8));
            entity.addPart(UploadImageModel.GEO_ID_KEY, new StringBody(model.getLocationModel().getCityID(), UTF8));
            entity.addPart("Image", new FileBody(new File(model.getPhotoModel().getmImageUrl())));
            HttpURLConnection connection = open(url(context, "gallery-upload", format));
            // The connection is published before the body is written, so a cancel during the long
            // write can disconnect it.
            sUpload = connection;
            connection.setDoOutput(true);
            // The body is streamed rather than held whole in memory, so the bytes the entity
            // writes must match getContentLength.
            connection.setFixedLengthStreamingMode(entity.getContentLength());
            // The multipart content type carries the boundary that the entity's parts are written
            // with.
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            OutputStream out = connection.getOutputStream();
            entity.writeTo(out);
            out.close();
            JSONObject data = answer(connection);
            // A cancel that arrives after the server answered still throws away the returned id.
            return sCancel || data == null ? null : data.optString("ImageId", null);
        } catch (Exception e) {
            Log.d("WEERONLINE", "APIHelper.uploadImage(): " + e);
            return null;
        } finally {
            // Cleared on every way out, including failures and cancels, so a later cancel cannot
            // reach a finished connection.
            sUpload = null;
        }
    }

    /** Breaks off the upload under way, if any. */
    public static void cancelImageUpload(Context context, String format, String token) {
        // The field is read once into a local, because the upload thread may clear it at the same
        // moment.
        HttpURLConnection connection = sUpload;
        if (connection != null) {
            // This only closes the live connection; sCancel stays as it was.
            connection.disconnect();
        }
    }

    private static String url(Context context, String command, String format, Object... args) {
        // A null format becomes "json".
        StringBuilder url = new StringBuilder(context.getString(R.string.api_base_url)).append('/').append(command)
                .append('/').append(format != null ? format : "json");
        for (Object arg : args) {
            // Null arguments are skipped rather than written as "null"; url(ctx, "locations",
            // null, "42") gives <api_base_url>/locations/json/42.
            if (arg != null) {
                url.append('/').append(Uri.encode(String.valueOf(arg)));
            }
        }
        return url.toString();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to 15 seconds and each read up to 30 seconds; a timeout raises an
        // IOException, which the callers catch.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /** The answer's bytes, or null; a text answer read from the cache is prefixed by "cached". */
    private static byte[] get(Context context, String url, boolean text) {
        // The policy matched to this URL; null means answers to it are not cached.
        CachePolicy policy = CacheManager.getInstance(context).getActualCachePolicyByURI(url);
        // file is null when there is no policy or the policy has no folder, and then nothing is
        // read from or written to disk.
        File file = policy == null || policy.getFilePath() == null ? null : new File(policy.getFilePath(), CacheManager.getCacheFileName(url));
        try {
            if (file != null && file.exists()) {
                if (!policy.cacheIsExpired()) {
                    byte[] bytes = read(new FileInputStream(file));
                    // Only text hits get the prefix: a cached {"a":1} is returned as
                    // cached{"a":1}, while bytes for images are returned unchanged.
                    return text ? ("cached" + new String(bytes, UTF8)).getBytes(UTF8) : bytes;
                }
                // A new run: the policy's files go and its run times are renewed. This answer is
                // not kept, as that deletion runs later; the next one is.
                policy.removeCachedData();
                file = null;
            }
            HttpURLConnection connection = open(url);
            // A non-200 answer gives null; it is neither read nor cached.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] bytes = read(connection.getInputStream());
            // The answer is written only when a policy folder exists and the policy was not just
            // found expired.
            if (file != null) {
                FileOutputStream out = new FileOutputStream(file);
                out.write(bytes);
                out.close();
            }
            return bytes;
        } catch (IOException e) {
            Log.d("WEERONLINE", "APIHelper.get(" + url + "): " + e);
            return null;
        }
    }

    private static JSONObject post(Context context, String url, String contentType, byte[] body) {
        try {
            HttpURLConnection connection = open(url);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            return answer(connection);
        } catch (IOException e) {
            Log.d("WEERONLINE", "APIHelper.post(" + url + "): " + e);
            return null;
        }
    }

    private static JSONObject answer(HttpURLConnection connection) throws IOException {
        // A non-200 status gives null; otherwise the body is decoded as UTF-8 and handed to
        // ServerDataModel.
        return connection.getResponseCode() != HttpURLConnection.HTTP_OK ? null
                : new ServerDataModel(new String(read(connection.getInputStream()), UTF8)).getData();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reading stops at end of stream, when read returns -1; the buffer is never empty, so a
        // read never returns 0 before the end.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static JSONObject data(Context context, String url) {
        byte[] bytes = get(context, url, true);
        // On a cache hit the text handed to ServerDataModel starts with the "cached" prefix that
        // get() added.
        return bytes == null ? null : new ServerDataModel(new String(bytes, UTF8)).getData();
    }

    private static <T> ArrayList<T> list(Context context, String url, String key, Function<JSONObject, T> make) {
        JSONObject data = data(context, url);
        // Null when the request fails or the key is missing; an empty array gives an empty list.
        return data == null ? null : items(data.optJSONArray(key), make);
    }

    private static <T> ArrayList<T> items(JSONArray array, Function<JSONObject, T> make) {
        if (array == null) {
            return null;
        }
        ArrayList<T> items = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, and make receives that
            // null.
            items.add(make.apply(array.optJSONObject(i)));
        }
        return items;
    }

    private static <T> ArrayList<T> orEmpty(ArrayList<T> list) {
        // Turns a null list into an empty one; a non-null list comes back as the same object.
        return list != null ? list : new ArrayList<T>();
    }

    /** LocationModel(JSONObject) reads no ids, so they are taken from the answer here. */
    private static LocationModel location(JSONObject json) {
        // Returning null for null input lets callers pass data() straight in.
        if (json == null) {
            return null;
        }
        LocationModel location = new LocationModel(json);
        location.setCityID(json.optString("CityID"));
        location.setCountryID(json.optString("CountryID"));
        return location;
    }

    private static PlotLocationModel plotLocation(JSONObject json) {
        PlotLocationModel plot = new PlotLocationModel(json);
        // Days becomes an empty list, never null, when the entry has no Days array.
        plot.setDays(orEmpty(items(json.optJSONArray("Days"), SmallDayModel::new)));
        return plot;
    }
}
