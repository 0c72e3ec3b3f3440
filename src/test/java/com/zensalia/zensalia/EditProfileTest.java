package com.zensalia.zensalia;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.zensalia.zensalia.project.activities.MainActivity;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile menu's edit action, and putUserInfo with its checks. */
public class EditProfileTest extends AppTestCase {

    private MainActivity main;

    /** Profile tab, edit button, the sheet's edit action: the form, filled from the user. */
    private void openEditProfile() {
        openEditProfileForm();
        waitFor(() -> field(R.id.name_field).length() > 0);
    }

    private void openEditProfileForm() {
        main = ProfileTest.startOnProfile();
        main.findViewById(R.id.edit_profile).performClick();
        shownDialog(d -> d.findViewById(R.id.edit_profile_action) != null).findViewById(R.id.edit_profile_action).performClick();
        waitFor(() -> main.findViewById(R.id.name_field) != null);
    }

    /** The API server's log (a line per request, with its URL) while the action runs and until it holds this request. */
    static String serverLog(String request, Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
            waitFor(() -> log.toString().contains(request));
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    private EditText field(int id) {
        return main.findViewById(id);
    }

    /** Fills the form, taps save and returns the message of the dialog that answers. */
    private String save(String name, String email, String password) {
        field(R.id.name_field).setText(name);
        field(R.id.email_field).setText(email);
        field(R.id.password_field).setText(password);
        main.findViewById(R.id.save_profile_button).performClick();
        AlertDialog answer = shownAlert();
        answer.dismiss();
        return shadowOf(answer).getMessage().toString();
    }

    @Test
    public void savesNewNameAndEmail() throws Exception {
        String email = signIn();
        openEditProfile();
        assertEquals("Tester", field(R.id.name_field).getText().toString());
        assertEquals(email, field(R.id.email_field).getText().toString());

        String newEmail = "renamed" + System.nanoTime() + "@zensalia.test";
        String log = serverLog("PUT /api/user", () -> assertEquals(main.getString(R.string.dialog_success_body), save("Renamed", newEmail, "newpass1")));
        // The password goes in the body, not in the URL the server logs.
        assertFalse(log, log.contains("newpass1"));
        String user = storedUser(context);
        assertTrue(user, user.contains("\"name\":\"Renamed\"") && user.contains("\"email\":\"" + newEmail + "\""));
        assertTrue(request("POST", "/oauth/v2/token?grant_type=password&username=" + newEmail + "&password=newpass1", null).startsWith("200"));
        // A new password alone is sent too.
        assertEquals(main.getString(R.string.dialog_success_body), save("Renamed", newEmail, "newpass2"));
        assertTrue(request("POST", "/oauth/v2/token?grant_type=password&username=" + newEmail + "&password=newpass2", null).startsWith("200"));

        main.findViewById(R.id.back_favorites).performClick();
        waitFor(() -> main.findViewById(R.id.save_profile_button) == null);
    }

    @Test
    public void refusesBadFormAndAnotherUsersEmail() throws Exception {
        String email = signIn();
        openEditProfile();
        assertEquals(main.getString(R.string.invalid_email), save("Tester2", "", ""));
        assertEquals(main.getString(R.string.invalid_email), save("Tester2", "not-an-email", ""));
        assertEquals(main.getString(R.string.dialog_invalid_name), save("", email, ""));
        assertEquals(main.getString(R.string.dialog_invalid_password), save("Tester2", email, "abc"));
        assertEquals(main.getString(R.string.dialog_invalid_mail), save("Tester2", DEMO_EMAIL, ""));
        assertTrue(storedUser(context).contains("\"email\":\"" + email + "\""));
    }

    /** The user could not be fetched (no connection): the form, filled in, is saved all the same. */
    @Test
    public void savesWithoutAFetchedUserAndLeavesBeforeTheAnswer() throws Exception {
        signIn();
        stopServer();
        openEditProfileForm();
        assertEquals(0, field(R.id.name_field).length());
        server();
        String email = signIn();
        assertEquals(main.getString(R.string.dialog_success_body), save("Back", email, ""));
        assertTrue(storedUser(context).contains("\"name\":\"Back\""));

        // The screen turns before the next answer, which then reaches the left screen.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (server()) {
                field(R.id.name_field).setText("Turned");
                main.findViewById(R.id.save_profile_button).performClick();
                main.recreate();
                shadowOf(Looper.getMainLooper()).idle();
            }
            waitFor(() -> storedUser(context).contains("\"name\":\"Turned\""));
            Thread.sleep(300); // lets a crash on the network thread reach the handler
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
