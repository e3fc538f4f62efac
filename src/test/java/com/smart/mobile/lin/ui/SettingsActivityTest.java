/*
 * Opens the settings activity under Robolectric and drives its preference list by position,
 * checking the services it starts and the values it stores. The assertions rely on the lock-screen
 * box being at position 0, the 24-hour box at position 1 and the preview entry at position 2.
 */
package com.smart.mobile.lin.ui;

import static com.smart.mobile.lin.service.KeyguardManagerServiceTest.lockView;
import static com.smart.mobile.lin.service.KeyguardManagerServiceTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.smart.mobile.lin.service.KeyguardManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * setup runs the full create, start and resume cycle, so onCreate has already started the
     * service before any test body runs.
     */
    private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    /** Clicks the entry at this position of the preference list, as a tap does. */
    private void click(int position) {
        ListView list = activity.getListView();
        // performItemClick goes through the list's item-click path, which PreferenceActivity
        // routes to onPreferenceTreeClick.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void openingStartsTheService() {
        Intent started = shadowOf(activity).getNextStartedService();

        assertEquals(KeyguardManagerService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("extra_start_preview"));
    }

    @Test
    public void uncheckingABoxStoresFalseUnderItsKey() {
        // One click on each box toggles it. Reading back with true as the default shows that false
        // was actually written.
        click(0);
        click(1);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_enable_lockscreen", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_24_hours_format", true));
    }

    @Test
    public void previewStartsTheServiceThatShowsTheLockEvenWhenTheLockScreenIsUnchecked() {
        click(0);
        // Clearing drops the plain start made by onCreate, so the next started service is the
        // preview's.
        shadowOf(activity).clearStartedServices();
        click(2);
        Intent preview = shadowOf(activity).getNextStartedService();

        assertTrue(preview.hasExtra("extra_start_preview"));
        // Starting from that intent shows the lock even though click(0) turned the lock-screen
        // preference off, because a preview skips that check in startLock.
        start(preview);
        assertNotNull(lockView());
    }
}
