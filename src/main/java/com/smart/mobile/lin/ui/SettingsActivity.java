/*
 * Builds the settings screen from the settings XML and starts the lock service every time the
 * activity is created. Tapping the entry keyed "preview" starts the same service again with a
 * preview flag. Any other entry goes to the default preference handling.
 */
package com.smart.mobile.lin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.smart.mobile.lin.keypad.locker.R;
import com.smart.mobile.lin.service.KeyguardManagerService;

/**
 * The launcher activity: the lock's settings, and the start of its service
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        startService(new Intent(this, KeyguardManagerService.class));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if ("preview".equals(preference.getKey())) {
            startService(new Intent(this, KeyguardManagerService.class).putExtra("extra_start_preview", true));
            // Returning true marks the preview click as handled, so the superclass never processes
            // it.
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
