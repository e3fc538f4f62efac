package com.smart.mobile.lin.helper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.smart.mobile.lin.keypad.locker.R;

/**
 * Shows and hides the lock window
 */
public class LockHelper {
    private final WindowManager windowManager;
    /**
     * The lock window's view, null while it is not shown
     */
    private View lockView;
    /**
     * Whether the lock is on: shown, or paused and waiting for resume
     */
    private boolean enabled;

    public LockHelper(Context context) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Turns the lock on and shows its window over other apps
     */
    public void resume(Context context) {
        this.enabled = true;
        if (this.lockView != null) {
            return;
        }
        this.lockView = LayoutInflater.from(context).inflate(R.layout.lock, null);
        this.lockView.findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pause();
                enabled = false;
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.OPAQUE);
        this.windowManager.addView(this.lockView, params);
    }

    /**
     * Removes the window; the lock stays on, so resume brings it back
     */
    public void pause() {
        if (this.lockView != null) {
            this.windowManager.removeView(this.lockView);
            this.lockView = null;
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
