/*
 * Minimal activity that only inflates the sign-in layout, with no listeners or logic.
 */
package com.mellario.iptv.android;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active);
    }
}
