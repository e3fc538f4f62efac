/*
 * Runs as a sticky background service that starts the lock screen through LockController and
 * pauses the lock while a call is active or another app comes to the front. onCreate fetches the
 * telephony and activity managers, builds the LockHelper and registers a ScreenStateReceiver with
 * LockController's filter. onDestroy drops the foreground notification and unregisters that
 * receiver. Start intents carrying extra_start_lock or extra_start_preview launch the lock, and
 * bound clients receive a LocalBinder that returns this service. The receiver, a watcher thread
 * and the main-thread handler share the screenOff and pendingLock flags.
 */
package com.smart.mobile.lin.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.smart.mobile.lin.lock.LockController;
import com.smart.mobile.lin.helper.LockHelper;
import com.smart.mobile.lin.keypad.locker.R;

/**
 * @file    KeyguardManagerService.java
 * @brief   the main service of this App,
 *          which supplys our service 
 */
public class KeyguardManagerService extends Service 
{
    /**
     * handler used to resume the lock on the main thread
     */
    Handler handler = new Handler();
    /**
     * Indicate the screen status 
     */
    volatile boolean screenOff;
    /**
     * Notification manager
     */
    private NotificationManager notificationManager;
    /**
     * Telephony(call) mamanger,
     * used to check the call state
     */
    private TelephonyManager telephonyManager;
    /**
     * @see LockController
     */
    private LockController   lockController = new LockController();
    /**
     * Used to find the package of the foreground task
     */
    ActivityManager activityManager;
    /**
     * lock helper,
     * update it when the status changed.
     */
    LockHelper lockHelper;   
    
    /**
     * The receiver for the screen and call state broadcasts
     */
    private ScreenStateReceiver screenReceiver;
    /**
     * An status to indicate whether we should lock or not when call finish
     */
    private boolean             pendingLock;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a fresh LocalBinder, and every one of them refers to this same
        // service instance.
        return new LocalBinder();
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, which matters because START_STICKY restarts can deliver null.
        // The boolean passed to startLock is true only when extra_start_preview is present, so an
        // intent carrying both extras passes true.
        if (intent != null && (intent.hasExtra("extra_start_lock") || intent.hasExtra("extra_start_preview"))) {
            this.lockController.startLock(this.telephonyManager, intent.hasExtra("extra_start_preview"), this, this.lockHelper);
        }
        // Runs on every start command, so the foreground state follows the lockscreen setting each
        // time the service is started.
        this.updateNotification();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        lockHelper = new LockHelper(this);
        screenReceiver = new ScreenStateReceiver();
        // lockHelper and the managers above are assigned before registration because the receiver
        // dereferences them as soon as a broadcast arrives.
        registerReceiver(screenReceiver, this.lockController.createFilter());
        notificationManager =(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failure in any of these steps is caught and printed, so it does not escape onDestroy;
        // a failure in an earlier step skips the steps after it.
        try {
            this.stopForeground(true);
            // This is the same notification id used by startForeground and notify in
            // updateNotification.
            this.notificationManager.cancel(R.string.test);
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * create notification afetr service started
     */
    private void updateNotification() {
        // The service goes to the foreground only when getPreferenceBoolean yields true for
        // key_enable_lockscreen, with true given as the fallback; otherwise nothing is posted
        // here.
        if (android.support.v4.a.a.getPreferenceBoolean(this, "key_enable_lockscreen", true)) {
            Notification notification = new NotificationCompat.Builder(this)
                    .setPriority(NotificationCompat.PRIORITY_MIN).build();
            // The icon field is set only on KitKat (API 19) and above; below that, the
            // notification keeps no icon from this code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                notification.icon = R.drawable.background;
            }
            // startForeground raises the service to foreground priority, which makes the system
            // less likely to kill it; notify posts the notification under the same id.
            this.startForeground(R.string.test, notification);
            this.notificationManager.notify(R.string.test, notification);
        } 
    }
    
    // returns the instance of our service so our activity could use it
    public final class LocalBinder extends Binder {      
        private KeyguardManagerService service;
        
        public LocalBinder() {
            this.service = KeyguardManagerService.this;
        }

        public final KeyguardManagerService getService() {
            return this.service;
        }
    }             
      
    /**
     * Registered receivers run onReceive on the main thread. The branches below choose between
     * locking, pausing for a call, resuming after a call, and pausing while another app is in
     * front.
     */
    final class ScreenStateReceiver extends BroadcastReceiver {
        private KeyguardManagerService service;
        
        private ScreenStateReceiver() {
            this.service = KeyguardManagerService.this;
        }

        /**
         * {@inheritDoc}
         */
        @Override 
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                // When the call state returns to idle, the lock resumes only if a call paused it
                // earlier, so an idle broadcast with no pending pause does nothing.
                if (this.service.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (this.service.pendingLock) {
                        this.service.pendingLock = false;
                        this.service.lockHelper.resume(this.service);
                    }
                }else{                    
                    // For a ringing or off-hook call, an enabled lock is paused and pendingLock
                    // records that it must resume once the call ends. A disabled lock is left
                    // alone and pendingLock stays unchanged.
                    if(this.service.lockHelper.isEnabled()){
                        this.service.lockHelper.pause();
                        this.service.pendingLock = true;
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {                
                
                // Setting screenOff ends the loop of any watcher thread started by the last
                // branch. startLock receives false here, so turning the screen off never starts a
                // preview.
                this.service.screenOff = true;
                this.service.lockController.startLock(this.service.telephonyManager,false,context,this.service.lockHelper);                   
                
            }else if(this.service.lockHelper != null && this.service.lockHelper.isEnabled()){
                
                // Any other action reaches this branch only while lockHelper exists and is
                // enabled. The lock is paused and screenOff is cleared so that the watcher thread
                // below keeps looping.
                this.service.lockHelper.pause();                
                this.service.screenOff = false;
                
                // resume the lock once the foreground task changes
                new Thread() {
                    @Override 
                    public final void run() {
                        try {
                            // The first 500 ms wait gives the foreground task time to change
                            // before its package is recorded as the baseline.
                            sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }    
                        
                        // getRunningTasks(1) returns only the top task. Its package becomes the
                        // baseline that each poll compares against.
                        String packageName = service.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                        
                        // Polls every 500 ms until screenOff becomes true, either from a
                        // screen-off broadcast or from this loop when the top package changes. The
                        // field is volatile, so writes from the main thread are seen here.
                        while (!service.screenOff) {
                            try {
                                sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!packageName.equals(service.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName())) {
                                // Setting screenOff before posting ends this loop after the
                                // current pass, so each watcher posts at most one resume.
                                service.screenOff = true;                                
                            
                                // handler was created on the main thread together with the
                                // service, so resume runs there rather than on this worker thread.
                                service.handler.post(new Runnable() {
                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public final void run() {
                                        service.lockHelper.resume(service);
                                    }
                                });                       
                            }
                        }
                    }
                }.start();                
                                
            }            
        }
    }            
    
    /**
     * Returns null until onCreate has run, because lockHelper is assigned there.
     */
    public final LockHelper getLockHelper() {
        return this.lockHelper;
    } 
}
