/*
 * Runs a fresh install: MainActivity must start LoginActivity and finish itself, and the login
 * screen built from that intent must show its email and password fields, while the printed text
 * gives the zensalia.api.url server address and the first screen's text.
 */
package com.zensalia.zensalia;

import android.content.Intent;

import com.zensalia.zensalia.project.activities.LoginActivity;
import com.zensalia.zensalia.project.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The README's start command: launches the manifest's launcher activity on a fresh
 * install and prints what the first screen shows.
 */
public class StartTest extends AppTestCase {

    @Test
    public void freshInstallOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Built from the intent MainActivity started, as the app would open it.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
        String screen = screenText(login.get());
        System.out.println("API server replacement at " + System.getProperty("zensalia.api.url") + "\nFirst screen (LoginActivity):\n" + screen);
        assertTrue(login.get().findViewById(R.id.email_field).isShown());
        assertTrue(login.get().findViewById(R.id.password_field).isShown());
    }
}
