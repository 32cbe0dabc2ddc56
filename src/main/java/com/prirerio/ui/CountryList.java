/*
 * Shows the country list from getAllCountry with save false (cache, kept file or download). Each
 * row has the name plus the code and the current local time. A tap returns the code, name, GMT
 * offset and time as result extras. If no list can be loaded, the screen closes without a result.
 */
package com.prirerio.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.prirerio.utils.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;

public class CountryList extends ListActivity {
    private ArrayList<CountryItem> mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String locale = new AppPrefs(this).getPreferenceStringValue("locale_select");
        mList = CountryContainer.getAllCountry(this, locale, false);
        if (mList == null) {
            finish();
            return;
        }
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // Rows are built in mList order, so a tapped position indexes mList directly.
        for (CountryItem item : mList) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("name", item.getName());
            row.put("info", item.Code + "  " + item.getGmtTime(item.Gmt));
            rows.add(row);
        }
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "name", "info" }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        CountryItem item = mList.get(position);
        Intent intent = new Intent();
        intent.putExtra("COUNTRY_CODE", item.Code);
        intent.putExtra("COUNTRY_NAME", item.getName());
        intent.putExtra("COUNTRY_GMT", item.Gmt);
        intent.putExtra("COUNTRY_TIME", item.getGmtTime(item.Gmt));
        setResult(RESULT_OK, intent);
        finish();
    }
}
