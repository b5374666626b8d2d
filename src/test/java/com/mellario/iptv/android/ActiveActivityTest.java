/*
 * Checks ActiveActivity and HomeActivity under Robolectric against a local HTTP server that
 * answers both the activation and the panel requests. Each test gets a fresh server on a free
 * port, with Global's addresses pointed at it. The server logs every request into requests and
 * answers as activationAnswer and failingAction steer it. Replies handled on network threads are
 * awaited with waitFor, which keeps running the main looper.
 */
package com.mellario.iptv.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.mellario.iptv.android.entity.ColumnRoot;
import com.mellario.iptv.android.entity.StreamItem;
import com.mellario.iptv.android.model.Global;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveActivityTest {
    private HttpServer server;
    /**
     * Holds one entry per request as "URI body", e.g. "/activate.php username=ann&password=pw"; a
     * GET leaves a trailing space for its empty body.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * The answer for requests with no query string, which here means the activation POST.
     */
    private String activationAnswer = "{\"error\":\"true\"}";
    /**
     * The query suffix to answer with 404; "none" matches no action, so by default every request
     * gets 200.
     */
    private String failingAction = "none";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getQuery();
            requests.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // No query gets activationAnswer. A query ending in get_live_streams gets three
            // streams: 7 and 9 in category 3, and 8 in category 1. Any other query gets three
            // categories, and category 2 (Empty) among them has no streams.
            String body = query == null ? activationAnswer
                    : query.endsWith("get_live_streams") ? "[{\"stream_id\":\"7\",\"category_id\":\"3\"},{\"stream_id\":\"8\",\"category_id\":\"1\"},{\"stream_id\":\"9\",\"category_id\":\"3\"}]"
                    : "[{\"category_id\":\"3\",\"category_name\":\"News\"},{\"category_id\":\"2\",\"category_name\":\"Empty\"},{\"category_id\":\"1\",\"category_name\":\"Films\"}]";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The same body is still sent with the 404, so a failure shown by the activity comes
            // from the status, not the content.
            ex.sendResponseHeaders(query != null && query.endsWith(failingAction) ? 404 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Global.ServerShemel = address + "activate.php";
        Global.SERVER_URL = address;
        // Cleared here because the list is static and earlier tests may have filled it.
        Global.g_allLives.clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ActiveActivity start() {
        return Robolectric.buildActivity(ActiveActivity.class).setup().get();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 250 rounds of 20 ms, about five seconds. Each round runs the tasks queued on
        // the main looper, so results posted from network threads get handled; the assert then
        // fails the test if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private String status(ActiveActivity activity) {
        return activity.tv_activate.getText().toString();
    }

    @Test
    public void showsTheActivationScreen() {
        ActiveActivity activity = start();
        // A fresh start is expected to show the welcome text, the version label and all seven
        // controls, the loading indicator included.
        assertEquals(activity.getString(R.string.welcome), status(activity));
        assertEquals("Version: 5.5", activity.app_version.getText().toString());
        for (View view : new View[] {activity.edt_input_username, activity.edt_input_password, activity.spn_country,
                activity.activate_enter, activity.activate_reset, activity.settingsBtn, activity.loading}) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }

    @Test
    public void emptyUsernameSendsNothing() {
        ActiveActivity activity = start();
        activity.activate_enter.performClick();
        assertEquals(activity.getString(R.string.activate_code_empty), status(activity));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void refusedActivationShowsWhy() throws InterruptedException {
        // Pairs each answer with the string resource it should produce: auth 0 means expired,
        // while auth 2, an error reply and a reply without auth all count as invalid.
        String[][] cases = {
                {"{\"error\":\"false\",\"auth\":{\"user_info\":{\"auth\":\"0\"}}}", "activate_expired"},
                {"{\"error\":\"false\",\"auth\":{\"user_info\":{\"auth\":\"2\"}}}", "activate_invalid"},
                {"{\"error\":\"true\"}", "activate_invalid"},
                {"{\"error\":\"false\"}", "activate_invalid"}};
        for (String[] refusal : cases) {
            activationAnswer = refusal[0];
            requests.clear();
            ActiveActivity activity = start();
            activity.edt_input_username.setText("bob smith");
            activity.edt_input_password.setText("pa&ss");
            activity.activate_enter.performClick();
            // The activating text and the saved credentials are expected at once, before the
            // server has answered.
            assertEquals(activity.getString(R.string.activating), status(activity));
            assertEquals("bob smith", Global.spGlobal.getString("username", ""));
            assertEquals("pa&ss", Global.spGlobal.getString("password", ""));
            String expected = activity.getString(activity.getResources().getIdentifier(refusal[1], "string", activity.getPackageName()));
            waitFor(() -> status(activity).equals(expected));
            // The body is form-encoded: the space becomes + and the & in the password becomes %26,
            // so the password cannot be read as a second field.
            assertEquals("/activate.php username=bob+smith&password=pa%26ss", requests.get(0));
            // After a refusal the form stays on screen for another try.
            assertEquals(View.VISIBLE, activity.edt_input_username.getVisibility());
            assertEquals(View.VISIBLE, activity.activate_enter.getVisibility());
        }
    }

    @Test
    public void serverDownShowsTheFailure() throws InterruptedException {
        // Stopped before the click, so the connection is refused; the activity should hide its
        // loading indicator and show the failure text.
        server.stop(0);
        ActiveActivity activity = start();
        activity.edt_input_username.setText("bob");
        activity.activate_enter.performClick();
        waitFor(() -> activity.loading.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.activate_failed), status(activity));
    }

    @Test
    public void savedAccountActivatesByItself() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("username", "ann").putString("password", "pw").commit();
        ActiveActivity activity = start();
        // The form is expected hidden, with no request made yet. The request goes out only once
        // the looper clock moves on 100 ms, and the default error answer then ends in the invalid
        // message.
        assertEquals(View.GONE, activity.edt_input_username.getVisibility());
        assertEquals(View.GONE, activity.activate_enter.getVisibility());
        assertEquals(activity.getString(R.string.activating), status(activity));
        assertTrue(requests.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> status(activity).equals(activity.getString(R.string.activate_invalid)));
        assertEquals("/activate.php username=ann&password=pw", requests.get(0));
    }

    @Test
    public void loadsLiveChannelsThenOpensHome() throws InterruptedException {
        ActiveActivity activity = start();
        // Set after start, so getChannels, called directly, builds its panel queries from this
        // account.
        Global.UserName = "ann";
        Global.Password = "pw";
        activity.getChannels();
        waitFor(activity::isFinishing);
        // Streams are requested first, then categories, both as GETs with the account and the
        // action in the query and no body.
        assertEquals("/player_api.php?username=ann&password=pw&action=get_live_streams ", requests.get(0));
        assertEquals("/player_api.php?username=ann&password=pw&action=get_live_categories ", requests.get(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // FAVOURITE starts empty and ALL holds all three streams. News (category 3) holds 7 and 9,
        // and Films (category 1) holds 8. Empty has no streams and is left out, and the order
        // follows the categories answer.
        String[] captions = {"FAVOURITE", "ALL", "News", "Films"};
        int[] counts = {0, 3, 2, 1};
        assertEquals(captions.length, Global.g_allLives.size());
        for (int i = 0; i < captions.length; i++) {
            assertEquals(captions[i], Global.g_allLives.get(i).getCaption());
            assertEquals(counts[i], Global.g_allLives.get(i).getStreamItems().size());
        }
    }

    @Test
    public void failedPanelRequestShowsTheFailure() throws InterruptedException {
        // In the first round the streams request fails; in the second the streams request succeeds
        // and only the categories one fails. Either way the failure text shows and the activity
        // stays open.
        for (String action : new String[] {"get_live_streams", "get_live_categories"}) {
            failingAction = action;
            ActiveActivity activity = start();
            activity.getChannels();
            waitFor(() -> status(activity).equals(activity.getString(R.string.activate_failed)));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void homeShowsEachCategoryWithItsCount() {
        ColumnRoot all = new ColumnRoot();
        all.setCaption("ALL");
        all.setStreamItems(List.of(new StreamItem(), new StreamItem()));
        Global.g_allLives.add(all);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) shadowOf(home).getContentView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ALL (2)", list.getAdapter().getItem(0));
    }

    @Test
    public void resetClearsTheUsername() {
        ActiveActivity activity = start();
        activity.edt_input_username.setText("bob");
        // Reset is expected to bring back the welcome text, empty the username and swap the
        // buttons, with Enter shown and Reset hidden.
        activity.activate_reset.performClick();
        assertEquals(activity.getString(R.string.welcome), status(activity));
        assertEquals("", activity.edt_input_username.getText().toString());
        assertEquals(View.VISIBLE, activity.activate_enter.getVisibility());
        assertEquals(View.GONE, activity.activate_reset.getVisibility());
    }

    @Test
    public void pickedLanguageIsSavedAndApplied() {
        ActiveActivity activity = start();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(activity, ActiveActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        activity.spn_country.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking position 1 is expected to save the code fr and the position, then finish and
        // relaunch ActiveActivity.
        assertEquals("fr", Global.spGlobal.getString("language", ""));
        assertEquals(1, Global.spGlobal.getInt("language_pos", 0));
        assertTrue(activity.isFinishing());
        assertEquals(ActiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A new instance is expected to apply the saved language to the default Locale and restore
        // the spinner position.
        ActiveActivity reopened = start();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(1, reopened.spn_country.getSelectedItemPosition());
    }

    @Test
    public void settingsButtonOpensDeviceSettings() {
        ActiveActivity activity = start();
        activity.settingsBtn.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void remoteKeysShowTheKeyboard() {
        ActiveActivity activity = start();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Enter and D-pad centre are consumed even with a null event. The keyboard opens only when
        // the username field is selected, and other keys fall through with false.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ENTER, null));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        activity.edt_input_username.setSelected(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
    }

    @Test
    public void baseScreenShowsTheActivationLayout() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.edt_input_code));
    }

    @Test
    public void formatsDates() {
        assertEquals("11/2023", ActiveActivity.getDate(1700000000000L, "MM/yyyy"));
    }
}
