/*
 * Maps request URLs to one of four shared CachePolicy objects and builds cache file names from the
 * same URLs. Both lookups split the URL on the file separator and read the component at
 * COMMAND_POSITION. The policy is chosen by which command list holds that component. The
 * constructor links the policies in a chain, so that clearing the static images cache also clears
 * daily, then MOS, then rainradar. getInstance must first get a non-null context before a call
 * passing null can return the instance.
 */
package com.ixtafen.weeronline.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * CacheManager should be singleton
 **/
public class CacheManager {
    /** Singleton */
    private static volatile CacheManager instance = null;
    private Context m_context = null;
    private static final char COMMAND_FILE_DELIMETER = '_';
    private static final int COMMAND_POSITION = 3;

    /**
     * Each list is matched by exact string equality against the command component, and each holds
     * both numeric and named forms; a command in none of the four lists gets no policy.
     */
    private ArrayList<String> veryDynamicCommands = new ArrayList<String>(Arrays.asList("41", "rainradar", "42", "rainradarimage")); //Type Rainradar
    private ArrayList<String> dynamicCommands  = new ArrayList<String>(Arrays.asList("61", "weather-details", "62", "weathermap-symbols", "63", "windmap-symbols", "64", "digitmap-symbols", "65", "hayfever-details", "66", "rainforecast", "67", "weatherdigits")); //Type MOS
    private ArrayList<String> staticCommands  = new ArrayList<String>(Arrays.asList("21", "continents", "22", "countries", "23", "locations","24", "geostructure", "25", "nearby-location", "26", "current-location",
                       "27", "search-location","31", "weathersymbols", "32", "windsymbols", "33", "weatherdigitsymbols", "34", "hayfeversymbols", "35", "uvsymbols", "36",
                       "background-rainradar", "37", "background-weathermap", "38", "recreationsymbols", "51", "recreation-types", "52", "hayfever-plants")); //Type Static images
    private ArrayList<String> dailyCommands  = new ArrayList<String>(Arrays.asList("71", "weathertext")); //Type Daily
    private CachePolicy m_rainradarPolicy;
    private CachePolicy m_mosPolicy;
    private CachePolicy m_dailyPolicy;
    private CachePolicy m_staticImagePolicy;

    /**
     * Uses double-checked locking on the volatile field. With a null context and no instance yet
     * it returns null and creates nothing, so a later call can still create the instance.
     */
    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    if (context != null) {
                        instance = new CacheManager(context);
                    }
                }
            }
        }

        return instance;
    }

    private CacheManager(Context context) {
        m_context = context;
        // Init cache policies in order: CachePolicyTypeRainradar, CachePolicyTypeMOS, CachePolicyTypeDaily, CachePolicyTypeStaticImages
        m_rainradarPolicy = new CachePolicy(CachePolicy.CachePolicyType.CachePolicyTypeRainradar, m_context);
        // Each later policy gets the one before it as its only related policy, so removing static
        // images cascades to daily, MOS and rainradar in turn.
        m_mosPolicy = new CachePolicy(new HashSet<CachePolicy>(Arrays.asList(m_rainradarPolicy)), CachePolicy.CachePolicyType.CachePolicyTypeMOS, m_context);
        m_dailyPolicy = new CachePolicy(new HashSet<CachePolicy>(Arrays.asList(m_mosPolicy)), CachePolicy.CachePolicyType.CachePolicyTypeDaily, m_context);
        m_staticImagePolicy = new CachePolicy(new HashSet<CachePolicy>(Arrays.asList(m_dailyPolicy)), CachePolicy.CachePolicyType.CachePolicyTypeStaticImages, m_context);
    }

    /**
     * Returns the policy for the specified url, or <code>null</code> if not found
     *
     * @param requestUrl get url
     **/
    public CachePolicy getActualCachePolicyByURI(String requestUrl) {
        CachePolicy result = null;

        String[] urlComponents = splitString(requestUrl);
        // With fewer than four components, or a null from splitString, the result stays null.
        if (urlComponents != null && urlComponents.length > COMMAND_POSITION) {
            String command = urlComponents[COMMAND_POSITION];

            if (this.veryDynamicCommands.contains(command)) {
                // Set CachePolicyTypeRainradar
                result = m_rainradarPolicy;
            } else if (this.dynamicCommands.contains(command)) {
                // Set CachePolicyTypeMOS
                result = m_mosPolicy;
            } else if (this.staticCommands.contains(command)) {
                // Set CachePolicyTypeStaticImages
                result = m_staticImagePolicy;
            } else if (this.dailyCommands.contains(command)) {
                // Set CachePolicyTypeDaily
                result = m_dailyPolicy;
            }
        }

        return result;
    }

    /**
     * Builds the regex "(\/)" from the delimiter chars by escaping each one and joining them with
     * '|', so adding '.' would yield "(\/|\.)". Any exception, such as from a null argument, is
     * logged and the method returns null. String.split drops trailing empty parts.
     */
    private static String[] splitString(String arg) {
        String[] result = null;
        try {
            char[] delimiters = new char[] {
                    File.separatorChar
            };
            String delim = "(" +
                    new String(delimiters).replaceAll("(.)", "\\\\$1|").replaceAll("\\|$", ")");
            result = arg.split(delim);
        } catch (Exception e) {
            Log.d("WEERONLINE", "splitString: " + e.toString());
        }
        return result;
    }

    public Context getContext() {
        return m_context;
    }

    /**
     * Returns the name of the cache file according to the received URL.
     *
     * @param urlStr the URL
     * @return file name or <code>null</code> when fail
     */
    public static String getCacheFileName(String urlStr) {
        String result = null;

        String[] urlComponents = splitString(urlStr);
        if (urlComponents != null && urlComponents.length > COMMAND_POSITION) {
            StringBuffer fileName = new StringBuffer(urlComponents[COMMAND_POSITION]);
            for (int i = COMMAND_POSITION + 1; i < urlComponents.length; i++) {
                fileName.append(COMMAND_FILE_DELIMETER);
                fileName.append(urlComponents[i]);
            }
            result = fileName.toString();
        }
        return result;
    }
}
