/*
 * Prints, rather than asserts, what each screen shows: the status and version text, each control's
 * id name, visibility and text, and any activity it started. Without a username property it opens
 * the app only once.
 */
package com.mellario.iptv.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the device. It opens ActiveActivity as the launcher does, types the
 * given account and presses Enter, then opens the app again as a person would. It checks nothing.
 * mvn -q test -Dtest=Launch -Dusername=... -Dpassword=...
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        ActiveActivity screen = open("Opened");
        String username = System.getProperty("username");
        if (username != null) {
            screen.edt_input_username.setText(username);
            // The password defaults to empty when it is not given.
            screen.edt_input_password.setText(System.getProperty("password", ""));
            screen.activate_enter.performClick();
            show("Enter pressed", screen);
            settle(screen);
            // A fresh launch, so the run shows how the app starts with the account the click
            // saved.
            open("Opened again");
        }
    }

    private ActiveActivity open(String when) throws InterruptedException {
        // The launcher's main intent, so the activity starts as it would from the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActiveActivity screen = Robolectric.buildActivity(ActiveActivity.class, intent).setup().get();
        show(when, screen);
        settle(screen);
        return screen;
    }

    // runs the main looper for three seconds, while the answers come in
    private void settle(ActiveActivity screen) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            // idleFor moves the looper clock so that delayed posts run, while sleep gives network
            // threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        show("Settled", screen);
    }

    private void show(String when, ActiveActivity screen) {
        System.out.println(when + ": \"" + screen.tv_activate.getText() + "\" " + screen.app_version.getText());
        View[] views = {screen.edt_input_username, screen.edt_input_password, screen.spn_country,
                screen.activate_enter, screen.activate_reset, screen.settingsBtn, screen.loading};
        for (View view : views) {
            // Gets the view's id name from the resources, such as edt_input_username.
            String name = screen.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + name + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden") + text);
        }
        // Taking the next started intent removes it, so each launch is printed only once.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) System.out.println("  opens " + next.getComponent().getClassName());
    }
}
