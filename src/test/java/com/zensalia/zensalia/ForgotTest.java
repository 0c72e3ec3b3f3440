/*
 * Tests the forgot-password screen, opened from LoginActivity's forgot button. open builds
 * ForgotActivity from the intent LoginActivity started, and send types an email and taps send.
 * Empty and malformed emails are answered without the server, so their message is read at once; a
 * known or unknown address needs the server's answer, so those checks wait for the alert.
 */
package com.zensalia.zensalia;

import com.zensalia.zensalia.project.activities.ForgotActivity;
import com.zensalia.zensalia.project.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.zensalia.zensalia.LoginTest.*;
import static org.junit.Assert.assertEquals;

/** The forgot-password screen. */
public class ForgotTest extends AppTestCase {

    private ForgotActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.string.label_forgot_button);
        return Robolectric.buildActivity(ForgotActivity.class, nextStarted(login)).setup().get();
    }

    private void send(ForgotActivity forgot, String email) {
        type(forgot, R.id.email_field, email);
        click(forgot, R.string.label_send_button);
    }

    @Test
    public void resetIsSentOnceThenReportedAsAlreadyRequested() throws Exception {
        String email = "forgetful" + System.nanoTime() + "@zensalia.test";
        // The account is registered straight on the server, so the app holds no session for it.
        request("POST", "/api/register?name=Forgetful&email=" + email + "&password=secret1", null);
        ForgotActivity forgot = open();

        send(forgot, email);
        waitForAlert(forgot, R.string.reset_success_body);
        // A second request for the same address gets email_already instead of another reset.
        send(forgot, email);
        waitForAlert(forgot, R.string.email_already);
    }

    @Test
    public void emptyMalformedAndUnknownEmailsAreRefused() {
        ForgotActivity forgot = open();
        send(forgot, "");
        assertEquals(forgot.getString(R.string.email_empty), dialogMessage());
        send(forgot, "nobody-at-zensalia.test");
        assertEquals(forgot.getString(R.string.email_invalid), dialogMessage());
        // This address is well formed but never registered.
        send(forgot, "nobody" + System.nanoTime() + "@zensalia.test");
        waitForAlert(forgot, R.string.email_unknown);
    }
}
