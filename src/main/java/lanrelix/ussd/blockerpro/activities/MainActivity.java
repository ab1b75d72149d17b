/*
 * Shows the rows that MessageDatabase.getMessages returns as a two-line list, read once when the
 * activity is created and kept in the order the database returns them.
 */
package lanrelix.ussd.blockerpro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import lanrelix.ussd.blockerpro.R;
import lanrelix.ussd.blockerpro.storage.MessageDatabase;

/**
 * Lists the stored USSD messages, newest first, each with its time.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ListView list = findViewById(R.id.messages);
        MessageDatabase db = new MessageDatabase(this);
        // SimpleAdapter pairs the two arrays by position, so each row's KEY_MESSAGE value goes to
        // text1 and its KEY_TIME value to text2; the arrays must stay the same length and order.
        list.setAdapter(new SimpleAdapter(this, db.getMessages(), android.R.layout.simple_list_item_2,
                new String[]{MessageDatabase.KEY_MESSAGE, MessageDatabase.KEY_TIME},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
