/*
 * Shows every live group in Global.g_allLives as one row of a full-screen list. The list is built
 * once at creation, so later changes to the groups do not appear.
 */
package com.mellario.iptv.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mellario.iptv.android.entity.ColumnRoot;
import com.mellario.iptv.android.model.Global;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<String>();
        for (ColumnRoot columnRoot : Global.g_allLives) {
            // The row is the caption plus the group's stream count: a group captioned ALL holding
            // two streams gives the row "ALL (2)".
            rows.add(columnRoot.getCaption() + " (" + columnRoot.getStreamItems().size() + ")");
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(listView);
    }
}
