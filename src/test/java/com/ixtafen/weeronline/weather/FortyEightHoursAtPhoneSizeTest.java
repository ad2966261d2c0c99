package com.ixtafen.weeronline.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtafen.weeronline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The 48 hours with the display's own font metrics (a class of its own: a sandbox of another graphics mode would
 *  keep its own replacement server on the one port). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FortyEightHoursAtPhoneSizeTest {

	@Test
	public void columnsAsWideAsTheirSymbolsWithTimesApartAndDayHeadersOverTheirColumns() throws Exception {
		WeatherJobsTest app = new WeatherJobsTest();
		TwelveHourForecastActivity a = app.weather();
		ViewGroup columns = app.fortyEightHours(a);
		for (int i = 0; i < columns.getChildCount(); i++) {
			WeatherIconView symbol = columns.getChildAt(i).findViewById(R.id.weather_icon);
			TextView time = columns.getChildAt(i).findViewById(R.id.time);
			assertEquals("column " + i, symbol.getViewWidth(), columns.getChildAt(i).getWidth());
			assertTrue(time.getText() + " leaves room to the next time", time.getPaint().measureText(time.getText().toString()) + 4 < symbol.getViewWidth());
		}
		assertEquals("the day headers span the columns", columns.getWidth(), ((ViewGroup) a.findViewById(R.id.dates_view)).getWidth());
	}
}
