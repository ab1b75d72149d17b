/*
 * Runs the service end to end under Robolectric and prints what happened instead of asserting it,
 * so the output has to be read by eye. Control passes from the service connecting, through one
 * dialog event per text, to notifications and back presses. It then follows the last notification
 * into MainActivity, which shows what was stored.
 */
package lanrelix.ussd.blockerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import lanrelix.ussd.blockerpro.activities.MainActivity;
import lanrelix.ussd.blockerpro.services.USSDService;

/**
 * The start example: Robolectric plays the phone. It connects USSDService, hands it one USSD
 * dialog for each text in -Dussd (separated by |), taps the last notification and prints what
 * the app did. Run with: mvn -q test -Dtest=UssdExample -Dussd='Balance: 10.00|Data left: 2 GB'
 */
@RunWith(RobolectricTestRunner.class)
public class UssdExample {

    @Test
    public void run() throws Exception {
        USSDService service = Robolectric.setupService(USSDService.class);
        // Going through reflection calls onServiceConnected whatever its access; USSDServiceTest
        // shows connecting turns KEY_ACTIVE on and presses back twice, so every dialog below is
        // blocked and the printed count starts at 2.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        // split takes a regular expression, so the pipe has to be escaped; an unescaped "|"
        // matches the empty string and would cut the text into single characters.
        for (String text : System.getProperty("ussd", "Balance: 10.00").split("\\|")) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            // The AlertDialog class name with TYPE_WINDOW_STATE_CHANGED is the same shape
            // USSDServiceTest's dialog helper uses for a USSD popup.
            event.setClassName("android.app.AlertDialog");
            event.getText().add(text);
            service.onAccessibilityEvent(event);
        }
        // Ten seconds of fake time let posted work run before counting, such as the second back
        // press from connecting at 230 ms or a delayed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        System.out.println("Back presses: " + shadowOf(service).getGlobalActionsPerformed().size());
        Notification last = null;
        for (Notification n : shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + shadowOf(n).getContentText());
            last = n;
        }
        // If notifications are turned off, none is posted and there is nothing to tap.
        if (last == null) return;
        // Sending the PendingIntent only records the started activity on the shadow application,
        // so the next line fetches that intent and MainActivity is built from it.
        last.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ListAdapter rows = ((ListView) activity.findViewById(R.id.messages)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println("Row: " + row.get("time") + "  " + row.get("message"));
        }
    }
}
