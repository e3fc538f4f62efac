/*
 * Shows the current time, the date and an AM/PM label in a RelativeLayout whose child views are
 * looked up by id after inflation. onFinishInflate binds the views, applies the ClockUtils
 * typeface and sets the first format and date. onAttachedToWindow registers for time, time-zone
 * and locale broadcasts and for system settings changes, and onDetachedFromWindow removes both.
 * Each broadcast posts tickRunnable to refresh the time and date, while a settings change reloads
 * the 12/24-hour format and the time. updateTime depends on the calendar and views set up in
 * onFinishInflate.
 */
package com.smart.mobile.lin.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smart.mobile.lin.util.ClockUtils;
import com.smart.mobile.lin.keypad.locker.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DigitalClock extends RelativeLayout {
    /**
     * We use AM/PM in 12-hour format,
     * if we use in 24-hour format, hide it
     */
    static final class AmPmView {
        private TextView amLabel;
        
        private String amString;
        
        private String pmString;
        
        /**
         * Finds clock_am inside the given view and caches the locale's AM and PM strings. Index 0
         * of getAmPmStrings is AM and index 1 is PM.
         */
        AmPmView(View view, Typeface typeface) {
            this.amLabel = view.findViewById(R.id.clock_am);
            if (typeface != null) {
                this.amLabel.setTypeface(typeface);
            }

            String[] strings = new DateFormatSymbols().getAmPmStrings();
            this.amString = strings[0];
            this.pmString = strings[1];
        }

        final void setVisible(boolean visible) {
            // GONE is used rather than INVISIBLE, so the hidden label takes no layout space in
            // 24-hour mode.
            this.amLabel.setVisibility(visible ? View.VISIBLE: View.GONE);
        }

        final void setAmPm(boolean am) {
            this.amLabel.setText(am ? this.amString : this.pmString);
        }

        final void reloadAmPmStrings() {
            // These strings are re-read on every time update, so a change to the default locale
            // shows up without rebuilding the view.
            String[] strings = new DateFormatSymbols().getAmPmStrings();
            this.amString = strings[0];
            this.pmString = strings[1];
        }
    }
    /**
     * Add a settings observer,
     * in order to update the time format when it changed
     */
    final class SettingsObserver extends ContentObserver {
        private DigitalClock owner;
        
        public SettingsObserver() {
            // new Handler() binds to the looper of the constructing thread. The observer is built
            // in onAttachedToWindow, so onChange runs on the UI thread.
            super(new Handler());
            
            this.owner = DigitalClock.this;
        }

        /**
         * {@inheritDoc}
         */
        @Override 
        public final void onChange(boolean selfChange) {
            // The format is refreshed before the time, so the new text already uses the current
            // 12/24-hour setting.
            this.owner.updateFormat();
            this.owner.updateTime();            
        }               
        
    }
        
    private Context context;

    private TextView timeView;
    
    private TextView dateView;
    
    private AmPmView amPmView;

    private Calendar calendar;

    private String format;

    private ContentObserver settingsObserver;

    private final Handler handler = new Handler();

    /**
     * Each broadcast posts this runnable, which also refreshes the date, so a change of day is
     * picked up on the next minute tick.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public final void run() {         
            updateTime();
            updateDate();
        }        
    };
        
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                // A time-zone change replaces calendar with a new instance in the new default
                // zone. updateTime only resets the milliseconds, so without this the old zone
                // would be kept.
                calendar = Calendar.getInstance();
            } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
              
            }
            // Posting to handler runs the update on the thread that built the view, not inside the
            // receiver call.
            handler.post(tickRunnable);
        }
    };
        
    
    public DigitalClock(Context context) {
        this(context, null);
        // The two-argument constructor already sets context, so this assignment sets it a second
        // time.
        this.context = context;
    }

    
    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.timeView = findViewById(R.id.clock_time);   
        this.dateView = findViewById(R.id.display_date);    
                
        Typeface typeface = ClockUtils.loadTypeface(this.context);
        timeView.setTypeface(typeface);
        dateView.setTypeface(typeface);
        
        // amPmView must exist before updateFormat runs, because updateFormat calls setVisible on
        // it.
        this.amPmView = new AmPmView(this, typeface);        
                
        // calendar must be set before updateDate and before any later updateTime.
        this.calendar = Calendar.getInstance();

        this.updateFormat();   
        this.updateDate();
    }

    private void updateDate()
    {        
        dateView.setText(ClockUtils.formatDate(calendar,this.context));        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();        
                
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Registration happens on each attach and is paired with unregistering on detach, so
        // broadcasts arrive only while the clock is attached to a window.
        context.registerReceiver(timeReceiver, filter);

        this.settingsObserver = new SettingsObserver();
        // true means descendant URIs also notify, so a change to any system setting triggers
        // onChange, not just a change to the time format.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, this.settingsObserver);

        // Refreshes right away on attach, since the next ACTION_TIME_TICK can be up to a minute
        // away.
        this.updateTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
                
        // Both unregister calls share one try, and any exception is only printed, so detaching
        // never throws from here.
        try {
            context.unregisterReceiver(this.timeReceiver);            
            context.getContentResolver().unregisterContentObserver(settingsObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateTime() {
        // Only the milliseconds are reset, so the calendar keeps the zone it was created with.
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        this.updateFormat();
        this.amPmView.reloadAmPmStrings();
        CharSequence newTime = DateFormat.format(this.format, this.calendar);
        this.timeView.setText(newTime);        
        // Calendar.AM_PM is 0 for AM and 1 for PM. For example, at 14:05 the value is 1, so the
        // label shows the PM string.
        this.amPmView.setAmPm(this.calendar.get(Calendar.AM_PM) == 0);
    }

    private void updateFormat() {
        
        // true is passed as the fallback for key_24_hours_format.
        boolean is24 = android.support.v4.a.a.getPreferenceBoolean(context, "key_24_hours_format", true);
        this.amPmView.setVisible(!is24);
        // In 12-hour mode, hh gives a zero-padded 12-hour value, so 14:05 shows as 02:05 with the
        // PM label visible. In 24-hour mode, ClockUtils.FORMAT_24 is used and the label is hidden.
        this.format = is24 ? ClockUtils.FORMAT_24: "hh:mm";
    }
}
