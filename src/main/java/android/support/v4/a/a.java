package android.support.v4.a;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's own preference helper, kept under the obfuscated name that its callers use.
 */
public class a {
    /**
     * Reads a boolean from the app's default SharedPreferences, the ones the settings screen writes.
     */
    public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
