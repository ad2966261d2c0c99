/** Stand-in for the TestFlight SDK: logs the take-off instead of starting crash reporting. */
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

public class TestFlight {

	public static void takeOff(Application application, String appToken) {
		Log.d("TestFlight", "takeOff " + appToken);
	}
}
