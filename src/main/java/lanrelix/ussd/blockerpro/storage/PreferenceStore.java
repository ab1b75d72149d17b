/*
 * Reads and writes named settings in the private shared preferences file USSD_BLOCK, using the KEY
 * constants as names. Each setter opens an editor and commits at once, so the value is written
 * before the call returns. Each getter returns the given default when the key was never set.
 */
package lanrelix.ussd.blockerpro.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static String KEY_ACTIVE = "ACTIVE";
    public static String KEY_NOTIFICATION = "NOTIFICATION";
    public static String KEY_ENABLE_DELAY = "ENABLE_DELAY";
    public static String KEY_DELAY_VALUE = "DELAY_VALUE";
    public static String KEY_RATE_DIALOG = "RATE_DIALOG";
    public static String KEY_LAUNCH = "LAUNCH";

    SharedPreferences prefs;
    Context context;

    public PreferenceStore(Context c) {
        this.context = c;
        this.prefs = c.getSharedPreferences("USSD_BLOCK", Context.MODE_PRIVATE);
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * value is unboxed for putBoolean, so it must not be null.
     */
    public void setBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public int getInt(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    /**
     * defVal is unboxed for the lookup, so it must not be null.
     */
    public Boolean getBoolean(String key, Boolean defVal) {
        return prefs.getBoolean(key, defVal);
    }

}
