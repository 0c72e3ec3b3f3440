/*
 * Exercises LoginActivity under Robolectric. Tests fill the form with type and press buttons found
 * by their label with click, then wait for an alert dialog's message or for MainActivity to start
 * while the login activity finishes. Each wait also requires the progress dialog to be closed, so
 * no result is read while a request is still running. A stored user counts only when its string
 * begins with a 200 status.
 */
package com.zensalia.zensalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.LoginActivity;
import com.zensalia.zensalia.project.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login form, its errors, and the Facebook login. */
public class LoginTest extends AppTestCase {

    /** Clicks the button showing this text. */
    static void click(Activity activity, int textId) {
        // Searches the whole window for views whose text matches the string resource. Matches that
        // are not Buttons are dropped, and get(0) throws when no Button carries that text.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof Button));
        found.get(0).performClick();
    }

    static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    /** The message of the alert dialog shown last, or null when none is showing. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing dialog and a dismissed one both yield null, so an earlier dialog's message is
        // not mistaken for a new one.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void waitForAlert(Activity activity, int messageId) {
        waitFor(() -> activity.getString(messageId).equals(dialogMessage()) && progressClosed());
    }

    /** Waits until the activity starts MainActivity and finishes. */
    static Intent waitForMain(Activity activity) {
        // peekNextStartedActivity only looks at the intent, while nextStarted below takes it off
        // the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && activity.isFinishing() && progressClosed());
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static void assertStoredUser(Context context, String part) {
        String user = storedUser(context);
        // The stored string is the assertion's message, so a failure shows what was actually
        // stored.
        assertTrue(user, user.startsWith("200 ") && user.contains(part));
    }

    @Test
    public void loginOpensMainWithTheAccountsTokens() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The spaces around the email must not stop the login.
        type(login, R.id.email_field, "  " + DEMO_EMAIL + " ");
        type(login, R.id.password_field, DEMO_PASSWORD);
        click(login, R.string.label_login_button);

        assertTrue(waitForMain(login).getBooleanExtra("resetIndex", false));
        assertStoredUser(context, "\"email\":\"" + DEMO_EMAIL + "\"");
    }

    @Test
    public void incompleteOrMalformedFormIsRefusedLocally() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_field, DEMO_EMAIL);
        // A password made only of spaces counts as missing, and an address with no "@" counts as
        // invalid. Both are refused before any activity starts.
        type(login, R.id.password_field, "   ");
        click(login, R.string.label_login_button);
        assertEquals(login.getString(R.string.login_missing_field), dialogMessage());

        type(login, R.id.email_field, "demo.zensalia.test");
        type(login, R.id.password_field, DEMO_PASSWORD);
        click(login, R.string.label_login_button);
        assertEquals(login.getString(R.string.invalid_email), dialogMessage());
        assertNull(nextStarted(login));
    }

    @Test
    public void wrongCredentialsAndNoConnectionAreReported() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_field, DEMO_EMAIL);
        type(login, R.id.password_field, "wrong-password");
        click(login, R.string.label_login_button);
        waitForAlert(login, R.string.wrong_credentials_body);

        // The same form with the server stopped gives the internet alert instead of the
        // credentials one.
        stopServer();
        type(login, R.id.password_field, DEMO_PASSWORD);
        click(login, R.string.label_login_button);
        waitForAlert(login, R.string.alert_login_internet_body);

        // The Facebook login fails at its first step and closes its progress dialog.
        login.findViewById(R.id.fb_button).performClick();
        // The progress dialog is open right after the click and closes once that step fails. The
        // activity then stays open and starts nothing.
        assertFalse(progressClosed());
        waitFor(AppTestCase::progressClosed);
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookLoginSignsInTheFacebookAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fb_button).performClick();

        waitForMain(login);
        // With the server running, the Facebook flow ends in MainActivity, with the account marked
        // as a Facebook user.
        assertTrue(ApiManager.getInstance().getIsFbUser(login));
        assertStoredUser(context, "\"name\":\"Facebook user\"");
    }
}
