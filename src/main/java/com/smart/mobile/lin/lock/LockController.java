package com.smart.mobile.lin.lock;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.smart.mobile.lin.helper.LockHelper;

/**
 * Decides when the lock is shown
 */
public class LockController {
    /**
     * Broadcast by the alarm clock when an alarm rings
     */
    private static final String ACTION_ALARM_ALERT = "com.android.deskclock.ALARM_ALERT";

    /**
     * @return the filter for the screen, call state and alarm broadcasts
     */
    public IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(ACTION_ALARM_ALERT);
        return filter;
    }

    /**
     * Shows the lock while no call is active and the lock screen is enabled;
     * a preview shows it even when the lock screen is disabled.
     */
    public void startLock(TelephonyManager telephonyManager, boolean preview, Context context, LockHelper lockHelper) {
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                && (preview || android.support.v4.a.a.getPreferenceBoolean(context, "key_enable_lockscreen", true))) {
            lockHelper.resume(context);
        }
    }
}
