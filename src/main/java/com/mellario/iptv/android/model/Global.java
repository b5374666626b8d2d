/*
 * Holds process-wide static state shared by the activities: the server addresses, the panel action
 * names, the preference handles, the g_allLives and g_allVods lists and the account. Every value
 * lives until the process ends.
 */
package com.mellario.iptv.android.model;

import android.content.SharedPreferences;

import com.mellario.iptv.android.entity.ColumnRoot;

import java.util.ArrayList;
import java.util.List;

public class Global {
    /**
     * These are not final because the tests point them at a local server on a free port.
     */
    public static String SERVER_URL = "http://localhost:8080/";
    public static String ServerShemel = "http://localhost:8080/activate.php";
    public static final String LiveStreams = "get_live_streams";
    public static final String LiveStreamCategories = "get_live_categories";

    public static SharedPreferences spGlobal;
    public static SharedPreferences.Editor edGlobal;
    public static DBManager g_dbManager;

    public static List<ColumnRoot> g_allLives = new ArrayList<ColumnRoot>();
    public static List<ColumnRoot> g_allVods = new ArrayList<ColumnRoot>();

    public static String UserName = "";
    public static String Password = "";
    public static String AllowedOutputFormats = "";
}
