package com.smart.mobile.lin.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Formats and typeface of the DigitalClock
 */
public final class ClockUtils {
    /**
     * The 24-hour pattern, zero-padded like the 12-hour "hh:mm"
     */
    public static final String FORMAT_24 = "HH:mm";

    /**
     * @return the clock's typeface from the assets
     */
    public static Typeface loadTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "DejaVuSans.ttf");
    }

    /**
     * @return the calendar's date in the device's long date format
     */
    public static String formatDate(Calendar calendar, Context context) {
        return DateFormat.getLongDateFormat(context).format(calendar.getTime());
    }
}
