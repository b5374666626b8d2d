/*
 * Signs a user in against a server and loads the live channel list before opening HomeActivity.
 * onCreate applies the saved language, wires the form and the language spinner, and gotoNextStep
 * resubmits stored credentials on its own. startAuthentication saves the typed credentials and
 * calls connect, whose task sends them to Global.ServerShemel; on an auth of 1 it stores the
 * account details and the base URL. getChannels and getChannelsCat then run two chained Volley
 * requests that fill Global.g_allLives. Results pass between steps through the fields objRes and
 * liveItems, so each step must finish before the next one reads them.
 */
package com.mellario.iptv.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.mellario.iptv.android.adapter.SpinnerCountryAdapter;
import com.mellario.iptv.android.entity.ColumnRoot;
import com.mellario.iptv.android.entity.StreamItem;
import com.mellario.iptv.android.model.DBManager;
import com.mellario.iptv.android.model.Global;
import com.mellario.iptv.android.netutil.CommonAsyncTask;
import com.mellario.iptv.android.netutil.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles both the enter and reset buttons; the settings button has its own listener.
 */
public class ActiveActivity extends Activity implements View.OnClickListener {
    private List<ColumnRoot> liveColumnRoots;
    private List<StreamItem> liveItems;
    TextView app_version;
    private String apk_version;
    String vma;
    String serverUrl;
    String lo;
    Button activate_enter;
    Button activate_reset;
    Button settingsBtn;
    TextView tv_activate;
    EditText edt_input_username;
    EditText edt_input_password;
    List<String> countryArrayList;
    @SuppressWarnings("ReferenceCanBeLocal")
    Spinner spn_country;
    SpinnerCountryAdapter spn_country_adapter = null;

    /**
     * Written by the task body in connect and read in onTaskFinish; it holds the parsed sign-in
     * reply.
     */
    private JSONObject objRes;
    int trypod = 0;
    /**
     * Skips the first onItemSelected callback, which is delivered for the selection set in
     * onCreate, so only a later pick saves a language and restarts the screen.
     */
    boolean isInitSpinner = true;
    LinearLayout loading;


    /**
     * Formats an epoch time in milliseconds with the default locale and time zone. Callers
     * multiply second-based server values by 1000, so 1700000000 becomes 1700000000000 ms before
     * formatting.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Preferences, their editor and the database manager go into Global first because every
        // later step here reads them from there.
        Global.spGlobal = getSharedPreferences("user_info",MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();
        Global.g_dbManager = new DBManager(this);
        // The saved language code, "en" when none is stored, is applied before setContentView so
        // the layout inflates with matching strings.
        Locale locale = new Locale(Global.spGlobal.getString("language","en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_active);
        loading = findViewById(R.id.loading);

        spn_country = findViewById(R.id.spn_country);


        apk_version = "5.5";


        tv_activate = findViewById(R.id.tv_activate);


        String strVersion = getResources().getString(R.string.version) + ": " + apk_version;
        app_version = findViewById(R.id.app_version);
        app_version.setText(strVersion);
        serverUrl = Global.SERVER_URL;
        edt_input_username = findViewById(R.id.edt_input_code);
        edt_input_password = findViewById(R.id.edt_input_password);
        activate_enter  = findViewById(R.id.activate_enter);
        activate_reset = findViewById(R.id.activate_reset);

        settingsBtn = findViewById(R.id.settings_btn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
            }
        });
        activate_enter.setOnClickListener(this);
        activate_reset.setOnClickListener(this);


        // Spinner positions map one to one onto R.array.countrys_code in the listener below, so
        // the two arrays must keep the same length and order.
        countryArrayList = Arrays.asList(getResources().getStringArray(R.array.countrys));

        spn_country_adapter = new SpinnerCountryAdapter(this, countryArrayList);
        spn_country.setAdapter(spn_country_adapter);
        // Restores the position saved with the language, or 0 on first run.
        spn_country.setSelection(Global.spGlobal.getInt("language_pos",0));
        spn_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // A real pick saves the language code and its position, then starts a fresh
                // ActiveActivity and finishes this one so the next onCreate applies the new
                // locale.
                if(!isInitSpinner){
                    String[] language_codes = getResources().getStringArray(R.array.countrys_code);
                    Global.edGlobal.putString("language", language_codes[position]);
                    Global.edGlobal.putInt("language_pos", position);
                    // commit writes synchronously, so the new instance reads the new language.
                    Global.edGlobal.commit();
                    Intent intent = new Intent(ActiveActivity.this ,ActiveActivity.class);
                    startActivity(intent);
                    ActiveActivity.this.finish();

                }
                isInitSpinner = false;
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The form is shown first; gotoNextStep hides it again when credentials are already
        // stored.
        enableButtons();
        gotoNextStep();
    }


    /**
     * Shows the login form again, at start and after every failed step. It never shows
     * activate_reset.
     */
    public void enableButtons(){
        edt_input_username.setVisibility(View.VISIBLE);
        edt_input_password.setVisibility(View.VISIBLE);
        spn_country.setVisibility(View.VISIBLE);

        settingsBtn.setVisibility(View.VISIBLE);

        activate_enter.setVisibility(View.VISIBLE);
    }
    /**
     * Clears the cached live and VOD lists, stores the typed credentials with status "1" and
     * copies them into Global, where getServerUrl reads them, then starts the sign-in request.
     */
    public void startAuthentication(){
        tv_activate.setText(getResources().getString(R.string.activating));

                Global.g_allLives.clear();
                Global.g_allVods.clear();
                Global.edGlobal.putString("username", edt_input_username.getText().toString());
                Global.edGlobal.putString("password", edt_input_password.getText().toString());
                Global.edGlobal.putString("status", "1");
                Global.edGlobal.commit();
                Global.edGlobal.putString("exp_date", "Forever");
                Global.UserName = edt_input_username.getText().toString();
                Global.Password = edt_input_password.getText().toString();
                Global.AllowedOutputFormats = ".mp4" ;
                connect();
    }
    private CommonAsyncTask mAsyncTask = null;

    public void connect(){

        // onTaskExecuting performs the request and returns whether a JSON reply was parsed;
        // onTaskFinish acts on that result and updates the views.
        mAsyncTask = new CommonAsyncTask(this, false,
                new CommonAsyncTask.asyncTaskListener() {
                    @Override
                    public Boolean onTaskExecuting() {

                        try {

                            ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                            values.add(new BasicNameValuePair("username", edt_input_username.getText().toString()));
                            values.add(new BasicNameValuePair("password", edt_input_password.getText().toString()));
                            WebServiceClient client = new WebServiceClient(ActiveActivity.this);
                            // Sends the username and password pairs to Global.ServerShemel. A
                            // reply that is not valid JSON throws, is logged and is reported as
                            // failure.
                            String strRes = client.sendDataToServer(Global.ServerShemel, values);
                            objRes = new JSONObject(strRes);
                            if (objRes == null) return false;
                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                            return false;
                        }

                        return true;

                    }

                    @Override
                    public void onTaskFinish(Boolean success) {

                        if (success){
                            try {
                                // getString turns a JSON boolean false into "false" as well, so
                                // either form of the flag passes this check.
                                if(objRes.getString("error").equals("false")){
                                    JSONObject user_info = objRes.getJSONObject("auth").getJSONObject("user_info");
                                    // getInt also accepts the string "1". An auth of 1 signs in,
                                    // "0" shows the expired message and any other value shows the
                                    // invalid message. A missing key throws and ends in the
                                    // invalid message.
                                    if(user_info.getInt("auth") == 1){
                                      Global.g_allLives.clear();
                                        Global.g_allVods.clear();
                                      // A slash is appended so getServerUrl can add player_api.php
                                      // directly; it must be set before getChannels builds its
                                      // URL.
                                      Global.SERVER_URL = objRes.getJSONObject("myapp").getString("BaseUrl") + "/";
                                      Global.edGlobal.putString("username", edt_input_username.getText().toString());
                                      Global.edGlobal.putString("password", edt_input_password.getText().toString());
                                      Global.edGlobal.putString("status", user_info.getString("status"));
                                    // A null exp_date is stored as "Forever". Otherwise seconds
                                    // become milliseconds and are formatted as yyyy-MM-dd.
                                    if(user_info.isNull("exp_date")){
                                      Global.edGlobal.putString("exp_date", "Forever");
                                     }else{
                                     Global.edGlobal.putString("exp_date", getDate(user_info.getLong("exp_date") * 1000L, "yyyy-MM-dd"));
                                     }
                                     // created_at is required. If it is absent, getLong throws
                                     // before the commit and the user sees the invalid message.
                                     Global.edGlobal.putString("created_at", getDate(user_info.getLong("created_at") * 1000L, "yyyy-MM-dd"));
                                     Global.edGlobal.commit();
                                     getChannels();
                                    }
                                  else if(user_info.getString("auth").equals("0")){
                                        tv_activate.setText(getResources().getString(R.string.activate_expired));
                                        enableButtons();
                                    }else{
                                        tv_activate.setText(getResources().getString(R.string.activate_invalid));
                                        enableButtons();
                                    }

                                } else{
                                    tv_activate.setText(getResources().getString(R.string.activate_invalid));
                                    enableButtons();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                tv_activate.setText(getResources().getString(R.string.activate_invalid));
                                enableButtons();

                            }

                        } else {
                            // Only this failure branch hides the loading view.
                            loading.setVisibility(View.GONE);
                            tv_activate.setText(getResources().getString(R.string.activate_failed));
                            enableButtons();

                        }
                    }
                });
        mAsyncTask.execute();
    }

    /**
     * Walks the running tasks and compares each task's base activity class name with the given
     * class's canonical name, ignoring case.
     */
    protected Boolean isActivityRunning(Class activityClass)
    {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE))
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;

        return false;
    }
    @Override
    public void onClick(View v) {
        // Only the username must be non-empty; an empty password is still submitted.
        if(v == activate_enter){
            if(edt_input_username.getText().length()==0){
                tv_activate.setText(getResources().getString(R.string.activate_code_empty));
                return;
            }
            startAuthentication();
            return;
        }
        // Reset clears only the username, shows the enter button and hides itself.
        if(v == activate_reset){
            tv_activate.setText(getResources().getString(R.string.welcome));
            edt_input_username.setText("");
            activate_enter.setVisibility(View.VISIBLE);
            activate_reset.setVisibility(View.GONE);
            return;
        }
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {

        // Centre and enter keys are always consumed, so they never reach the default handling.
        // They open the soft keyboard only when the username field is selected.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if(edt_input_username.isSelected()){
                    InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(edt_input_username, InputMethodManager.SHOW_IMPLICIT);
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                if(edt_input_username.isSelected()){
                  InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                  inputMethodManager.showSoftInput(edt_input_username, InputMethodManager.SHOW_IMPLICIT);
                }
                return true;
            default:
               return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * With a stored username, the fields are refilled from preferences and the whole form is
     * hidden. startAuthentication then runs 100 ms later, posted to the main thread's handler
     * created here in onCreate.
     */
    public void gotoNextStep() {
        if(Global.spGlobal.getString("username","").length() != 0) {
            edt_input_username.setText(Global.spGlobal.getString("username",""));
            edt_input_password.setText(Global.spGlobal.getString("password",""));

            edt_input_username.setVisibility(View.GONE);
            edt_input_password.setVisibility(View.GONE);
            spn_country.setVisibility(View.GONE);

            settingsBtn.setVisibility(View.GONE);

            activate_enter.setVisibility(View.GONE);
            activate_reset.setVisibility(View.GONE);
            tv_activate.setText(getResources().getString(R.string.activating));

            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    startAuthentication();
                }
            };

            handler.postDelayed(runnable, 100);

        }

    }

    /**
     * Requests the live stream list and maps each element to a StreamItem. optString yields an
     * empty string for absent keys, and stream_id fills both the id and the streaming URL.
     * getChannelsCat is called only after liveItems is complete, because it groups those items.
     */
    public void getChannels() {

        String url = getServerUrl(Global.LiveStreams);
        Log.d("pp", url);

        JsonArrayRequest jrq = new JsonArrayRequest(url,

                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            liveItems = new ArrayList<StreamItem>();
                            for (int i = 0; i < response.length(); i++) {
                                StreamItem streamItem = new StreamItem();
                                JSONObject jsonObject = response.optJSONObject(i);

                                streamItem.setId(jsonObject.optString("stream_id"));
                                streamItem.setNumber(jsonObject.optString("num"));
                                streamItem.setCaption(jsonObject.optString("name"));
                                streamItem.setIcon_url(jsonObject.optString("stream_icon"));
                                streamItem.setStreaming_url(jsonObject.optString("stream_id"));
                                streamItem.setTv_categories(jsonObject.optString("category_id"));

                                liveItems.add(streamItem);

                            }
                            getChannelsCat();

                        } catch (Exception e) {

                            Log.e("App", "Failure", e);

                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                tv_activate.setText(getResources().getString(R.string.activate_failed));
                // A failure here re-enables the form, but loading stays as it was.
                enableButtons();
            }
        });

        // Each request waits up to 30 seconds per attempt, using Volley's default retry count and
        // backoff multiplier.
        jrq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(this).addToRequestQueue(jrq);

    }

    public static final int MY_SOCKET_TIMEOUT_MS = 30000;

    /**
     * Builds the live column list: an empty FAVOURITE column with id "0", an ALL column with id
     * "1" holding every stream, then one column per category that has streams. It appends to
     * Global.g_allLives, which relies on the clears made earlier during sign-in to avoid
     * duplicates.
     */
    public void getChannelsCat () {

        String url = getServerUrl(Global.LiveStreamCategories);
        JsonArrayRequest jrq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            liveColumnRoots = new ArrayList<ColumnRoot>();

                            ColumnRoot columnRoot = new ColumnRoot();
                            columnRoot.setCaption("FAVOURITE");
                            columnRoot.setId("0");
                            columnRoot.setStreamItems(new ArrayList<StreamItem>());
                            liveColumnRoots.add(columnRoot);
                            Global.g_allLives.add(columnRoot);

                            ColumnRoot columnRootAll = new ColumnRoot();
                            columnRootAll.setCaption("ALL");
                            columnRootAll.setId("1");
                            columnRootAll.setStreamItems(liveItems);
                            liveColumnRoots.add(columnRootAll);
                            Global.g_allLives.add(columnRootAll);


                            // For example, streams in categories 5, 5 and 7 with categories 5, 7
                            // and 9 give FAVOURITE, ALL(3), 5(2) and 7(1). Category 9 has no
                            // streams and is dropped.
                            for (int i = 0; i < response.length(); i++) {
                                ColumnRoot category = new ColumnRoot();
                                JSONObject jsonObject = response.optJSONObject(i);
                                category.setCaption(jsonObject.optString("category_name"));
                                category.setId(jsonObject.optString("category_id"));

                                List<StreamItem> items = new ArrayList<StreamItem>();
                                for (int j = 0; j < liveItems.size(); j++) {
                                    // Category ids are compared as strings, so "05" does not match
                                    // "5". Each category scans every stream.
                                    if (jsonObject.optString("category_id").equals(liveItems.get(j).getTv_categories())) {
                                        items.add(liveItems.get(j));
                                    }
                                }
                                if (items.size() > 0) {
                                   category.setStreamItems(items);
                                    liveColumnRoots.add(category);
                                    Global.g_allLives.add(category);
                                }
                            }


                            // HomeActivity opens only after every column is built, and this screen
                            // finishes so back does not return to it.
                            Intent intent = new Intent(ActiveActivity.this, HomeActivity.class);
                            startActivity(intent);
                            ActiveActivity.this.finish();

                        } catch (Exception e) {

                            Log.e("App", "Failure", e);

                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                tv_activate.setText(getResources().getString(R.string.activate_failed));
                enableButtons();
            }
        });
        jrq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(this).addToRequestQueue(jrq);

    }

    /**
     * Builds a player_api.php URL from the base URL, the encoded credentials and the action.
     * Uri.encode turns a space in "a b" into "a%20b", so the later space removal only affects raw
     * spaces in SERVER_URL or strAction.
     */
    public String getServerUrl(String strAction) {
        String url = Global.SERVER_URL + "player_api.php?username=" + Uri.encode(Global.UserName) + "&password=" + Uri.encode(Global.Password) + "&action=" + strAction;
        url = url.replace(" ", "");

        return url;
    }

}
