/*
 * Checks the text the lock's clock shows, with the time fixed through Robolectric's SystemClock
 * and the time zone fixed per test. Each test sets the time before starting the service, so the
 * first render uses it. It then changes the time, the zone or the 12/24-hour preference and sends
 * the matching broadcast or content change to force a refresh.
 */
package com.smart.mobile.lin.ui;

import static android.os.Looper.getMainLooper;
import static com.smart.mobile.lin.service.KeyguardManagerServiceTest.broadcast;
import static com.smart.mobile.lin.service.KeyguardManagerServiceTest.lockView;
import static com.smart.mobile.lin.service.KeyguardManagerServiceTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.smart.mobile.lin.keypad.locker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The clock as the lock shows it; the clock's package is instrumented so that its time is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.smart.mobile.lin.ui")
public class DigitalClockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void inUtc() {
        // Fixing the default zone before each test keeps the displayed hours independent of the
        // machine running the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    private static void setTime(int day, int hour, int minute) {
        // Month 0 is January in GregorianCalendar and the hour is 24-hour, so hour 21 with minute
        // 5 reads 21:05, or 09:05 PM in 12-hour form.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2030, 0, day, hour, minute).getTimeInMillis());
    }

    private static String text(int id) {
        return ((TextView) lockView().findViewById(id)).getText().toString();
    }

    private static boolean amPmShown() {
        return lockView().findViewById(R.id.clock_am).getVisibility() == View.VISIBLE;
    }

    private void set24HourFormat(boolean is24) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_24_hours_format", is24).commit();
    }

    @Test
    public void the12HourFormatShowsTheAmPmLabelAndATickTheNewDate() {
        set24HourFormat(false);
        // 21:05 in 12-hour form is 9:05 PM, and the hour is zero-padded the way hh:mm pads it,
        // giving 09:05.
        setTime(1, 21, 5);
        start("extra_start_lock");
        assertEquals("09:05", text(R.id.clock_time));
        assertEquals("PM", text(R.id.clock_am));
        assertTrue(amPmShown());

        // Moving to the next day and then ticking checks that a tick refreshes the date line as
        // well as the time.
        setTime(2, 8, 30);
        broadcast(Intent.ACTION_TIME_TICK);
        assertEquals("08:30", text(R.id.clock_time));
        assertEquals("AM", text(R.id.clock_am));
        assertEquals("January 2, 2030", text(R.id.display_date));
    }

    @Test
    public void showsThe24HourTimeByDefaultAndTimeZoneAndSettingsChangesRefreshIt() {
        // With no 24-hour preference stored, the clock falls back to the 24-hour pattern and hides
        // the AM/PM label.
        setTime(1, 21, 5);
        start("extra_start_lock");
        assertEquals("21:05", text(R.id.clock_time));
        assertFalse(amPmShown());

        // One hour east of UTC turns 21:05 into 22:05 once the zone-change broadcast arrives.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals("22:05", text(R.id.clock_time));

        set24HourFormat(false);
        // The 12/24 setting is observed as a system setting, so a content change on its URI
        // triggers the refresh instead of a broadcast. The looper is idled by hand here because no
        // broadcast helper does it.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null);
        shadowOf(getMainLooper()).idle();
        assertEquals("10:05", text(R.id.clock_time));
        assertTrue(amPmShown());
    }
}
