/*
 * Tests the storage helpers directly on the Robolectric application context: MessageDatabase order
 * and deletion, PreferenceStore persistence and defaults, and AccessibilityHelper's text and
 * enabled-service lookups. Persistence is shown by writing through one instance and reading
 * through a new one built from the same context.
 */
package lanrelix.ussd.blockerpro.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the two-key map that insertMessage takes and deleteMessage is given.
     */
    static HashMap<String, String> record(String time, String message) {
        HashMap<String, String> record = new HashMap<>();
        record.put(MessageDatabase.KEY_TIME, time);
        record.put(MessageDatabase.KEY_MESSAGE, message);
        return record;
    }

    @Test
    public void messagesComeBackNewestFirstAndCanBeDeletedAndCleared() {
        MessageDatabase db = new MessageDatabase(context);
        db.insertMessage(record("01/02 10:00", "old"));
        db.insertMessage(record("01/02 11:00", "new"));
        db.insertMessage(record("01/02 12:00", "newest"));
        ArrayList<HashMap<String, String>> rows = db.getMessages();
        assertEquals("newest", rows.get(0).get(MessageDatabase.KEY_MESSAGE));
        assertEquals("01/02 11:00", rows.get(1).get(MessageDatabase.KEY_TIME));
        // Trace: rows are newest, new, old, and rows.get(1) is "new". Afterwards "old" is still at
        // index 1 and two rows remain. So the row from getMessages was removed, while the newly
        // built map with the same time and message on the next line matched nothing.
        db.deleteMessage(rows.get(1));
        db.deleteMessage(record("01/02 10:00", "old"));
        assertEquals("old", db.getMessages().get(1).get(MessageDatabase.KEY_MESSAGE));
        assertEquals(2, db.getMessageCount());
        db.clearMessages();
        assertEquals(0, db.getMessageCount());
        assertTrue(db.getMessages().isEmpty());
    }

    @Test
    public void preferencesAreKeptAcrossInstancesWithDefaultsWhenUnset() {
        PreferenceStore prefs = new PreferenceStore(context);
        // While a key is unset, getInt and getBoolean return the default the caller passes.
        assertEquals(2, prefs.getInt(PreferenceStore.KEY_DELAY_VALUE, 2));
        assertTrue(prefs.getBoolean(PreferenceStore.KEY_NOTIFICATION, true));
        prefs.setInt(PreferenceStore.KEY_DELAY_VALUE, 5);
        prefs.setBoolean(PreferenceStore.KEY_NOTIFICATION, false);
        PreferenceStore again = new PreferenceStore(context);
        assertEquals(5, again.getInt(PreferenceStore.KEY_DELAY_VALUE, 2));
        assertFalse(again.getBoolean(PreferenceStore.KEY_NOTIFICATION, true));
        // Reading the raw SharedPreferences file USSD_BLOCK shows that the delay value set through
        // KEY_DELAY_VALUE is stored there under the name DELAY_VALUE.
        assertEquals(5, context.getSharedPreferences("USSD_BLOCK", Context.MODE_PRIVATE).getInt("DELAY_VALUE", 0));
    }

    @Test
    public void firstTextIsTheFirstElementOrNull() {
        assertEquals("a", AccessibilityHelper.getFirstText(Arrays.<CharSequence>asList("a", "b")));
        // An empty list gives null rather than an exception.
        assertNull(AccessibilityHelper.getFirstText(Collections.<CharSequence>emptyList()));
    }

    @Test
    public void serviceIsEnabledOnlyForItsExactId() throws Exception {
        // An AccessibilityServiceInfo built from this ResolveInfo takes its id from the
        // component's short name, package/.relative.Class, which is the string checked below.
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "lanrelix.ussd.blockerpro";
        resolve.serviceInfo.name = "lanrelix.ussd.blockerpro.services.USSDService";
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(resolve, context);
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        assertTrue(AccessibilityHelper.isServiceEnabled(context, "lanrelix.ussd.blockerpro/.services.USSDService"));
        // The same package with another class is rejected, so the match depends on more than the
        // package.
        assertFalse(AccessibilityHelper.isServiceEnabled(context, "lanrelix.ussd.blockerpro/.services.Other"));
    }
}
