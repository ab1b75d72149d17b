/*
 * Helpers for reading the text of an accessibility event and for checking whether a given
 * accessibility service is among the enabled ones.
 */
package lanrelix.ussd.blockerpro.storage;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class AccessibilityHelper {
    public static String getFirstText(List<CharSequence> eventTexts) {
        // Returns the first element as a String, or null for an empty list; later elements are
        // ignored.
        for (CharSequence ch : eventTexts)
            return String.valueOf(ch);
        return null;
    }

    public static boolean isServiceEnabled(Context c, String serviceId) {
        AccessibilityManager am = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Enabled services of every feedback type are checked, each matched against serviceId by
        // exact id.
        List<AccessibilityServiceInfo> serviceInfos = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo info : serviceInfos)
            if (serviceId.equals(info.getId()))
                return true;
        return false;
    }
}
