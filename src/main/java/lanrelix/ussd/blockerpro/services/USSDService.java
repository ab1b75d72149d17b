/*
 * Watches window events from the phone app and, when a USSD alert dialog or a non-empty text view
 * appears, takes its first text and saves it with a time stamp in MessageDatabase. While the
 * ACTIVE preference is set, it may also show a notification and presses back to close the window.
 * onServiceConnected limits events to com.android.phone and to the two window event types that
 * onAccessibilityEvent sorts, and it sets ACTIVE to true. Settings are read through
 * PreferenceStore on every event, so a change takes effect on the next event.
 */
package lanrelix.ussd.blockerpro.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lanrelix.ussd.blockerpro.R;
import lanrelix.ussd.blockerpro.activities.MainActivity;
import lanrelix.ussd.blockerpro.storage.AccessibilityHelper;
import lanrelix.ussd.blockerpro.storage.MessageDatabase;
import lanrelix.ussd.blockerpro.storage.PreferenceStore;

public class USSDService extends AccessibilityService {

    public static String TAG = USSDService.class.getSimpleName();
    List<CharSequence> eventTexts;
    PreferenceStore prefs;
    /**
     * Raised after every notification so each one gets its own id and does not replace an earlier
     * one.
     */
    int notificationId = 0;

    public void showNotification(String message) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_notifications_silenced);
        String title = getResources().getString(R.string.app_name);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        Intent resultIntent = new Intent(this, MainActivity.class);
        // The request code is the current time cut to int, so notifications posted in different
        // milliseconds get different request codes.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(notificationId, mBuilder.build());
        notificationId++;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Created again on each event, so the flags read below reflect the latest saved settings.
        prefs = new PreferenceStore(this);
        Log.i(TAG, "onAccessibilityEvent");
        AccessibilityNodeInfo nodeInfo = event.getSource();
        // The first three branches only keep and log the event text: window changes other than
        // alert dialogs, content changes whose source is missing or is not a TextView, and
        // TextView changes with empty text.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && !String.valueOf(event.getClassName()).contains("AlertDialog")) {
            eventTexts = event.getText();
            Log.d(TAG, "TYPE_WINDOW_STATE_CHANGED " + eventTexts);
        }
        else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && (nodeInfo == null || !nodeInfo.getClassName().equals("android.widget.TextView"))) {
            eventTexts = event.getText();
            Log.d(TAG, "TYPE_WINDOW_STATE_CHANGED " + eventTexts);
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && TextUtils.isEmpty(nodeInfo.getText())) {
            eventTexts = event.getText();
            Log.d(TAG, "TYPE_WINDOW_STATE_CHANGED " + eventTexts);
        } else {
            // A USSD dialog or a non-empty text view: store its text and dismiss it if blocking is active
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && String.valueOf(event.getClassName()).contains("AlertDialog")) {
                eventTexts = event.getText();
                Log.d(TAG, "TYPE_WINDOW_STATE_CHANGED " + eventTexts);
            } else {
                eventTexts = Collections.singletonList(nodeInfo.getText());
            }
            final String message = AccessibilityHelper.getFirstText(eventTexts);
            // With no text, nothing is stored and nothing is dismissed.
            if (TextUtils.isEmpty(message)) {
                return;
            }
            Log.i(TAG, "USSD Message: " + message);
            Calendar currentTime = Calendar.getInstance();
            // Day and month with no year, then 24-hour time.
            String timeFormat = "dd/MM HH:mm";
            SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
            String time =  formatter.format(currentTime.getTime());
            HashMap<String, String> record = new HashMap<>();
            record.put(MessageDatabase.KEY_TIME, time);
            record.put(MessageDatabase.KEY_MESSAGE, message);
            // The message is stored whether or not blocking is active; only the notification and
            // the dismissal below depend on ACTIVE.
            MessageDatabase db = new MessageDatabase(this);
            db.insertMessage(record);
            if (prefs.getBoolean(prefs.KEY_ACTIVE, false) == true) {
                if (prefs.getBoolean(prefs.KEY_NOTIFICATION, true))
                    showNotification(message);
                // With the delay on, the back press waits one second more than the stored value:
                // the default 2 gives 3000 ms, and a value of 5 gives 6000 ms.
                if (prefs.getBoolean(prefs.KEY_ENABLE_DELAY, false)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performGlobalAction(GLOBAL_ACTION_BACK);
                        }
                    }, (1 + prefs.getInt(prefs.KEY_DELAY_VALUE, 2)) * 1000);
                } else {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = new PreferenceStore(this);
        Log.i(TAG, "onServiceConnected");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = AccessibilityServiceInfo.DEFAULT;
        // Only windows of the phone app produce events for this service, and only of the two types
        // tested in onAccessibilityEvent.
        info.packageNames = new String[]{"com.android.phone"};
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        setServiceInfo(info);
        // Turning the service on also marks blocking as active, so dialogs are dismissed from the
        // first event on.
        prefs.setBoolean(prefs.KEY_ACTIVE, true);
        // Presses back once now and once more 230 ms later.
        performGlobalAction(GLOBAL_ACTION_BACK);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                performGlobalAction(GLOBAL_ACTION_BACK);
            }
        }, 230);
    }
}
