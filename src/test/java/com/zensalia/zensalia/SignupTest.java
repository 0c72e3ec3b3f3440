/*
 * Drives the sign-up screen under Robolectric against the test API server: a full sign-up opened
 * from the login screen, the form's checks on name, email and password plus an address the server
 * already holds, and the Facebook button. Each test builds SignupActivity, submits it through fill
 * or a tap, then waits for the main screen or an alert before reading the result code, the stored
 * user or ApiManager.
 */
package com.zensalia.zensalia;

import android.app.Activity;
import android.content.Intent;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.LoginActivity;
import com.zensalia.zensalia.project.activities.SignupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static com.zensalia.zensalia.LoginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-up form, its errors, and the Facebook sign-up. */
public class SignupTest extends AppTestCase {

    /**
     * Types all three fields before pressing the button addressed by its label string, so each
     * call replaces whatever an earlier call left in the form.
     */
    private void fill(Activity signup, String name, String email, String password) {
        type(signup, R.id.name_field, name);
        type(signup, R.id.email_field, email);
        type(signup, R.id.password_field, password);
        click(signup, R.string.label_signup_button);
    }

    @Test
    public void signupRegistersLogsInAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.string.label_signup_button);
        Intent intent = nextStarted(login);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        // nanoTime keeps the address unused on each run, since ApiServer.register answers 409 for
        // an email it already holds.
        String email = "new" + System.nanoTime() + "@zensalia.test";
        String log = EditProfileTest.serverLog("POST /api/register", () -> fill(signup, "Newcomer", email, "six666"));
        // ApiServer logs each request's full URI, so if serverLog holds those lines this catches a
        // password sent in the query string instead of the body.
        assertFalse(log, log.contains("six666"));

        waitForMain(signup);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertStoredUser(context, "\"name\":\"Newcomer\",\"email\":\"" + email + "\"");
        // The login screen under it closes on that result.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
        // Idling the main looper runs whatever the result handling posted before isFinishing is
        // read.
        shadowOf(getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void invalidFieldsAndTakenEmailAreRefused() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Each call breaks one field only: an empty name, a domain with no dot part, then a
        // five-character password, while six characters pass in the first test.
        fill(signup, "", "someone@zensalia.test", "secret1");
        assertEquals(signup.getString(R.string.dialog_invalid_name), dialogMessage());
        fill(signup, "Someone", "someone@zensalia", "secret1");
        assertEquals(signup.getString(R.string.dialog_invalid_mail), dialogMessage());
        fill(signup, "Someone", "someone@zensalia.test", "five5");
        assertEquals(signup.getString(R.string.dialog_invalid_password), dialogMessage());

        // This passes the form's checks, so the refusal must come from the server, and nothing may
        // be started.
        fill(signup, "Someone", DEMO_EMAIL, "secret1");
        waitForAlert(signup, R.string.email_already_existing_body);
        assertNull(nextStarted(signup));
    }

    @Test
    public void facebookSignupSignsInTheFacebookAccount() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.fb_button).performClick();

        // ApiServer.facebook names a new account "Facebook user", which the stored user is then
        // expected to carry.
        waitForMain(signup);
        assertTrue(ApiManager.getInstance().getIsFbUser(signup));
        assertStoredUser(context, "\"name\":\"Facebook user\"");
    }
}
