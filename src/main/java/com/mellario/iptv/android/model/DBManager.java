/*
 * Holds no state; the constructor accepts a context and ignores it.
 */
package com.mellario.iptv.android.model;

import android.content.Context;

public class DBManager {

    public DBManager(Context context) {
    }
}
