/*
 * Drives the lock service under Robolectric with the broadcasts, call states, preference values
 * and task lists a device would produce, and checks the lock window and the foreground
 * notification that result. The static helpers start, lockView and broadcast are also used by the
 * clock and settings tests. Each helper that sends work idles the main looper afterwards, so
 * assertions see the state after every posted step has run. Preferences are written with commit,
 * so the next read already sees the new value.
 */
package com.smart.mobile.lin.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.smart.mobile.lin.keypad.locker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeyguardManagerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the system does and runs what it posted; the intent may carry an extra. */
    public static KeyguardManagerService start(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1, the way a first start by the system
        // would.
        KeyguardManagerService service = Robolectric.buildService(KeyguardManagerService.class, intent)
                .create().startCommand(0, 1).get();
        // Idling runs whatever onCreate and onStartCommand posted to the main looper before the
        // caller asserts on the windows.
        shadowOf(getMainLooper()).idle();
        return service;
    }

    public static KeyguardManagerService start(String extra) {
        return start(new Intent().putExtra(extra, true));
    }

    /** The lock window's view among the windows shown, or null when no lock is shown. */
    public static View lockView() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The lock window is found by its unlock button rather than by its position, so any other
        // window in the list is skipped.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            if (view.findViewById(R.id.unlock) != null) {
                return view;
            }
        }
        return null;
    }

    private static void setLockScreenEnabled(boolean enabled) {
        // commit writes synchronously, so LockController's read of key_enable_lockscreen on the
        // next broadcast sees this value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_enable_lockscreen", enabled).commit();
    }

    /** Sends a broadcast and delivers it. */
    public static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Robolectric queues the broadcast on the main looper, so without this idle the receivers
        // would not have run when the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    private void call(int state) {
        // startLock reads getCallState itself rather than the intent, so the shadow's state has to
        // be set before the broadcast is delivered.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    private void setTopPackage(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        // Replaces the whole running-task list with this single task, so its package is the only
        // top activity reported.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void startLockShowsTheClockAndPostsTheNotification() {
        KeyguardManagerService service = start("extra_start_lock");

        assertNotNull(lockView().findViewById(R.id.clock_time));
        // The notification id is the string resource R.string.test, and the notification's icon is
        // the background drawable.
        assertEquals(R.string.test, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.background, shadowOf(service).getLastForegroundNotification().icon);
    }

    @Test
    public void withTheLockScreenOffStartLockShowsNoLockAndPostsNoNotification() {
        // With the preference false before the start, startLock's condition fails, so neither a
        // window nor a notification should appear.
        setLockScreenEnabled(false);
        start("extra_start_lock");
        assertNull(lockView());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void stoppingTheServiceLeavesNoNotification() {
        // Destroying the service right after its first start must also remove the foreground
        // notification.
        Robolectric.buildService(KeyguardManagerService.class).create().startCommand(0, 1).destroy();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void screenOffLocksUnlessACallIsActiveOrTheLockScreenIsOff() {
        start(new Intent());
        // Offhook makes getCallState non-idle, so the first screen-off shows nothing. Idle with
        // the preference false fails the second half of startLock's condition. Only idle with the
        // preference true shows the lock.
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(lockView());

        call(TelephonyManager.CALL_STATE_IDLE);
        setLockScreenEnabled(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(lockView());

        setLockScreenEnabled(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNotNull(lockView());
    }

    @Test
    public void aCallPausesTheLockAndItsEndBringsItBackOnce() {
        KeyguardManagerService service = start("extra_start_lock");
        // Ringing removes the window, but isEnabled stays true, which is what lets the later idle
        // state bring the lock back.
        call(TelephonyManager.CALL_STATE_RINGING);
        assertNull(lockView());
        assertTrue(service.getLockHelper().isEnabled());

        call(TelephonyManager.CALL_STATE_IDLE);
        assertNotNull(lockView());

        // The unlock click clears enabled, so a second idle call state must not show the lock
        // again.
        lockView().findViewById(R.id.unlock).performClick();
        call(TelephonyManager.CALL_STATE_IDLE);
        assertNull(lockView());
    }

    @Test
    public void aPlainStartShowsNoLockAndACallLeavesItOff() {
        // A start with no extra never turns the lock on, so the idle state after a ring has
        // nothing to bring back.
        start(new Intent());
        assertNull(lockView());
        call(TelephonyManager.CALL_STATE_RINGING);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertNull(lockView());
    }

    @Test
    public void anAlarmPausesTheLockUntilTheTopTaskChanges() throws InterruptedException {
        start("extra_start_lock");
        // The clock app is on top when its alarm rings, so the lock must step aside.
        setTopPackage("com.android.deskclock");
        broadcast("com.android.deskclock.ALARM_ALERT");
        assertNull(lockView());

        // The sleep plus up to 50 polls of 100 ms each, about five seconds in total, leave room
        // for work that runs on its own schedule to notice the new top task. Each poll idles the
        // looper so that posted work can run.
        Thread.sleep(1200);
        setTopPackage("com.android.launcher");
        for (int i = 0; i < 50 && lockView() == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(lockView());
    }

    @Test
    public void theUnlockButtonEndsTheLock() {
        KeyguardManagerService service = start("extra_start_lock");
        // The click runs pause and then clears enabled, so the window is gone and isEnabled
        // reports false.
        lockView().findViewById(R.id.unlock).performClick();

        assertNull(lockView());
        assertFalse(service.getLockHelper().isEnabled());
    }
}
