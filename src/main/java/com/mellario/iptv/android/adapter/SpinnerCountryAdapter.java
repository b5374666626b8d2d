/*
 * Shows a list of strings in a spinner, using the platform's one-line layout for the closed box
 * and its drop-down layout for the open list.
 */
package com.mellario.iptv.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SpinnerCountryAdapter extends ArrayAdapter<String> {

    public SpinnerCountryAdapter(Context context, List<String> countries) {
        super(context, android.R.layout.simple_spinner_item, countries);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
