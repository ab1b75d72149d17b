/*
 * Exercises USSDService by handing events straight to onAccessibilityEvent and reading its effects
 * back as recorded global actions, posted notifications, database rows and preference values. Each
 * test first sets the PreferenceStore values it needs on the fresh service, because blocking,
 * notifying and delaying change with them. Timing is checked by advancing the main looper to one
 * millisecond short of the expected moment and then to it.
 */
package lanrelix.ussd.blockerpro.services;

import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import lanrelix.ussd.blockerpro.activities.MainActivity;
import lanrelix.ussd.blockerpro.storage.MessageDatabase;
import lanrelix.ussd.blockerpro.storage.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class USSDServiceTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh service; prefs and db
     * use the service as context and see the storage it writes.
     */
    USSDService service = Robolectric.setupService(USSDService.class);
    PreferenceStore prefs = new PreferenceStore(service);
    MessageDatabase db = new MessageDatabase(service);

    static AccessibilityEvent event(int type, String className, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setClassName(className);
        event.getText().add(text);
        return event;
    }

    static AccessibilityEvent dialog(String text) {
        return event(TYPE_WINDOW_STATE_CHANGED, "android.app.AlertDialog", text);
    }

    /** A content change whose source node has the given class and text (no node for null). */
    static AccessibilityEvent contentChange(String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        // The event is a Mockito mock so getSource can return a chosen node; only getEventType and
        // getSource are stubbed, and other getters return Mockito defaults such as null or an
        // empty list.
        AccessibilityEvent event = mock(AccessibilityEvent.class);
        when(event.getEventType()).thenReturn(TYPE_WINDOW_CONTENT_CHANGED);
        // A null class name gives a null source, covering content changes that carry no node.
        when(event.getSource()).thenReturn(className == null ? null : node);
        return event;
    }

    List<Integer> backs() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    ShadowNotificationManager notifications() {
        return shadowOf(service.getSystemService(android.app.NotificationManager.class));
    }

    /**
     * Runs the main-looper tasks due within the next ms milliseconds; calls add up, so idle(229)
     * then idle(1) reaches 230 ms.
     */
    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void connectingSetsInfoSwitchesBlockingOnAndPressesBackTwice() {
        service.onServiceConnected();
        // The configured info is read from the mInfo field by reflection.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals("com.android.phone", info.packageNames[0]);
        assertEquals(TYPE_WINDOW_STATE_CHANGED | TYPE_WINDOW_CONTENT_CHANGED, info.eventTypes);
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, info.feedbackType);
        assertTrue(prefs.getBoolean(PreferenceStore.KEY_ACTIVE, false));
        // One back is pressed at once; the second is posted for 230 ms later, as shown by none
        // more at 229 ms and one more at 230 ms.
        assertEquals(1, backs().size());
        idle(229);
        assertEquals(1, backs().size());
        idle(1);
        assertEquals(Arrays.asList(service.GLOBAL_ACTION_BACK, service.GLOBAL_ACTION_BACK), backs());
    }

    @Test
    public void dialogTextIsStoredWithTimeOnlyWhileBlockingIsOff() {
        // No preference has been set, so KEY_ACTIVE is at its default; the text is stored with a
        // time shaped like 05/06 07:05, and no back or notification follows.
        service.onAccessibilityEvent(dialog("Balance: 10.00"));
        assertEquals("Balance: 10.00", db.getMessages().get(0).get(MessageDatabase.KEY_MESSAGE));
        assertTrue(db.getMessages().get(0).get(MessageDatabase.KEY_TIME).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertTrue(backs().isEmpty());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void nonEmptyTextViewStoresTheNodeText() {
        service.onAccessibilityEvent(contentChange("android.widget.TextView", "Data left: 2 GB"));
        assertEquals("Data left: 2 GB", db.getMessages().get(0).get(MessageDatabase.KEY_MESSAGE));
    }

    @Test
    public void otherEventsAndEmptyTextsAreOnlyRemembered() {
        prefs.setBoolean(PreferenceStore.KEY_ACTIVE, true);
        // A state change from a FrameLayout is still kept in eventTexts, whose first entry is the
        // event's text.
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, "android.widget.FrameLayout", "window"));
        assertEquals("window", service.eventTexts.get(0).toString());
        // None of these is stored: no source node, a Button, an empty TextView and an empty
        // dialog; with KEY_ACTIVE on, none of them, nor the FrameLayout event, leads to a back.
        service.onAccessibilityEvent(contentChange(null, null));
        service.onAccessibilityEvent(contentChange("android.widget.Button", "OK"));
        service.onAccessibilityEvent(contentChange("android.widget.TextView", ""));
        service.onAccessibilityEvent(dialog(""));
        assertEquals(0, db.getMessageCount());
        assertTrue(backs().isEmpty());
    }

    @Test
    public void blockingNotifiesThenPressesBackAndTheNotificationOpensMainActivity() throws Exception {
        prefs.setBoolean(PreferenceStore.KEY_ACTIVE, true);
        service.onAccessibilityEvent(dialog("first"));
        service.onAccessibilityEvent(dialog("second"));
        assertEquals(2, backs().size());
        // Two notifications exist after two dialogs, so each blocked dialog posts its own rather
        // than replacing the last, carrying its text as both content and big text.
        assertEquals("first", shadowOf(notifications().getNotification(0)).getContentText());
        Notification second = notifications().getNotification(1);
        assertEquals("USSD Blocker", shadowOf(second).getContentTitle());
        assertEquals("second", shadowOf(second).getContentText());
        assertEquals("second", shadowOf(second).getBigText());
        // Sending the content intent records a started activity, whose component must be
        // MainActivity.
        second.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationOffOnlyPressesBack() {
        prefs.setBoolean(PreferenceStore.KEY_ACTIVE, true);
        prefs.setBoolean(PreferenceStore.KEY_NOTIFICATION, false);
        service.onAccessibilityEvent(dialog("quiet"));
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(1, backs().size());
    }

    @Test
    public void delayedBackComesAfterOnePlusDelayValueSeconds() {
        prefs.setBoolean(PreferenceStore.KEY_ACTIVE, true);
        prefs.setBoolean(PreferenceStore.KEY_ENABLE_DELAY, true);
        // Delay is on but DELAY_VALUE is never set, so the wait comes from the service's own
        // handling of an unset value: no back up to 2999 ms, one at exactly 3000 ms.
        service.onAccessibilityEvent(dialog("later"));
        idle(2999);
        assertTrue(backs().isEmpty());
        idle(1);
        assertEquals(1, backs().size());
    }
}
