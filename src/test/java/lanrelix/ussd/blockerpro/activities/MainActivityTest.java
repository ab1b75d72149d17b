/*
 * Checks that MainActivity lists the stored rows with the last inserted first and puts the time on
 * the second line of each row.
 */
package lanrelix.ussd.blockerpro.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrelix.ussd.blockerpro.R;
import lanrelix.ussd.blockerpro.storage.MessageDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsStoredMessagesNewestFirstWithTheirTimes() {
        MessageDatabase db = new MessageDatabase(RuntimeEnvironment.getApplication());
        for (String message : new String[]{"older", "newer"}) {
            HashMap<String, String> record = new HashMap<>();
            // Both records share one time, so the order asserted below cannot come from sorting on
            // the time string and must follow insertion order.
            record.put(MessageDatabase.KEY_TIME, "05/06 07:05");
            record.put(MessageDatabase.KEY_MESSAGE, message);
            db.insertMessage(record);
        }
        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.messages);
        assertEquals(2, list.getCount());
        // getView with no view to recycle creates row 0 directly, so the bound TextViews can be
        // read without laying out the ListView.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("newer", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("05/06 07:05", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
    }
}
