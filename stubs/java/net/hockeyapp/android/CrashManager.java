/** Stand-in for HockeyApp's CrashManager: logs the registration instead of sending crash reports. */
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {

	public static void register(Context context, String appIdentifier) {
		Log.d("CrashManager", "register " + appIdentifier);
	}
}
