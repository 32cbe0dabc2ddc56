/*
 * Lists every phone number in the phone's contacts, sorted by display name, with name and number
 * on two lines. A tap returns the number as PhoneNumber and the name as displayName in the result
 * and closes the screen.
 */
package com.prirerio.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class Contacts extends ListActivity {
    private static final String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // managedQuery ties the cursor's lifecycle to this activity.
        Cursor cursor = managedQuery(Phone.CONTENT_URI, PROJECTION, null, null, Phone.DISPLAY_NAME + " ASC");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item is the shared cursor, already moved to the tapped position.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        Intent intent = new Intent();
        intent.putExtra("PhoneNumber", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        intent.putExtra("displayName", cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
        setResult(RESULT_OK, intent);
        finish();
    }
}
