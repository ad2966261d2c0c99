package com.ixtafen.weeronline.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.DayModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.utils.SymbolLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Customized LinearLayout that shows the forecast for a single day in a ViewPager
 * 
 */
class RainRadarLintView extends LinearLayout {

    /**
     * Converts a {@link String} to a different formatted String, based on the supplied in and out
     * format
     * (Special case for current day and next day)
     * 
     * @param ctx The context used to get value of "Current day" from String resource file
     * @param textDate The initial (unformatted) date
     * @param inFormat The format of the initial date
     * @param outFormat The format the date will be transformed to
     * @return the formatted date, or an empty String if the date could not be parsed
     */
    private static String formatDate(Context ctx, String textDate, String inFormat,
            String outFormat) {
        // Stays empty if parsing fails, so the caller gets "" rather than an exception.
        String result = "";
        try {
            // Parsing uses the default locale. Only the output format below uses the configured
            // locale.
            SimpleDateFormat sdfIn = new SimpleDateFormat(inFormat);
            Date parsed = sdfIn.parse(textDate);

            GregorianCalendar gPrs = new GregorianCalendar();
            gPrs.setTime(parsed);
            GregorianCalendar gCur = new GregorianCalendar();
            Date now = new Date();
            gCur.setTime(now);
            GregorianCalendar gEnd = (GregorianCalendar) gCur.clone();
            // Only the day of the month is compared, so any date with today's day number reads as
            // today. Adding one day rolls over month ends: on the 31st, "tomorrow" matches day 1.
            gEnd.add(Calendar.DAY_OF_MONTH, 1);

            // Check if the date to be reformatted is a current day
            if (gPrs.get(GregorianCalendar.DAY_OF_MONTH) == gCur
                    .get(GregorianCalendar.DAY_OF_MONTH)) {
                result = ctx.getString(R.string.today_title);
            } else if (gPrs.get(GregorianCalendar.DAY_OF_MONTH) == gEnd
                    .get(GregorianCalendar.DAY_OF_MONTH)) {
                result = ctx.getString(R.string.tomorrow_title);
            } else {
                SimpleDateFormat sdfOut = new SimpleDateFormat(outFormat, ctx.getResources()
                        .getConfiguration().locale);
                // Capitalises the first letter of the formatted text. For example, "mon 05/03"
                // becomes "Mon 05/03".
                result = Character.toUpperCase(sdfOut.format(parsed).charAt(0))
                        + sdfOut.format(parsed).substring(1);
            }
        } catch (ParseException e) {
            Log.e("WEERONLINE", "formatDate()" + e.getMessage());
        }
        return result;
    }

    /**
     * TextView in which the day is shown.
     */
    private TextView mDay;

    /**
     * TextView in which min amd max Temperatures are shown.
     */
    private TextView mTemperature;

    private ImageView mWeatherIcon;
    private ImageView mWeatherScoreIcon;

    /**
     * Constructs a RainRadarLintView
     * 
     * @param ctx Context of the application
     */
    public RainRadarLintView(final Context ctx) {
        // Both constructors call init so that views created in code and views inflated from XML
        // get the same children.
        super(ctx);
        init(ctx);
    }

    /**
     * @return the text shown as the day
     */
    public String getDay() {
        return (String) mDay.getText();
    }

    /**
     * Constructs a RainRadarLintView
     * 
     * @param ctx Context of the application
     */
    public RainRadarLintView(final Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    /**
     * Updates the contents of the view with day data from a DayModel object
     * 
     * @param ctx The context used to instantiate new String resources and communicate with the
     *            Weather
     *            API
     * @param day The DayModel containing information about the data to be stored in the
     *            view
     */
    public void updateData(Context ctx, DayModel day) {

        // The symbol is loaded with the view's own context, not the ctx argument.
        SymbolLoader.displaySymbol(getContext(), day.getWeatherSymbolID(), mWeatherIcon);

        String textDate;
        // Each field is set only when its value is valid. An invalid value leaves whatever text
        // the view already has.
        if (AbstractActivity.isValid(day.getDate())) {
            // "kk" means hours 1–24 in the input. The output is an abbreviated weekday plus
            // day/month.
            textDate = formatDate(ctx, day.getDate(), "yyyy-MM-dd kk:mm:ss", "EE dd/MM");
            mDay.setText(textDate);
        }

        if (AbstractActivity.isValid(day.getMinTemperature())
                && AbstractActivity.isValid(day.getMaxTemperature())) {
            // Temperatures are rounded half up, so "12.5" becomes 13 and "-0.5" becomes 0.
            int minTempRnd = Math.round(Float.parseFloat(day.getMinTemperature()));
            int maxTempRnd = Math.round(Float.parseFloat(day.getMaxTemperature()));
            String degreeCelcius = getContext().getResources().getString(R.string.degree_celcius);
            mTemperature.setText(minTempRnd + degreeCelcius + " / " + maxTempRnd + degreeCelcius);
        }

        if (AbstractActivity.isValid(day.getWeatherDigitID())) {
            String iconFileName = day.getWeatherDigitID();
            day.getWeatherDigitID().indexOf("_");
            day.setWeatherDigitID(new StringBuilder(iconFileName).toString());
            SymbolLoader.displaySymbol(getContext(), day.getWeatherDigitID(), mWeatherScoreIcon);
        }
    }

    /**
     * Initialization for constructor(s)
     * 
     * @param ctx Context of the application
     */
    private void init(Context ctx) {
        // Inflating with this view as root attaches the item layout as its children, so rv is this
        // view itself.
        View rv = View.inflate(ctx, R.layout.forecast_listitem, this);
        mWeatherIcon = (ImageView) rv.findViewById(R.id.weather_icon);

        mDay = (TextView) rv.findViewById(R.id.day);
        mTemperature = (TextView) rv.findViewById(R.id.temperature);

        mWeatherScoreIcon = (ImageView) rv.findViewById(R.id.weather_score_icon);
    }
}
