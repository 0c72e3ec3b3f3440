package com.zensalia.zensalia;

import android.app.AlertDialog;
import android.widget.EditText;

import com.zensalia.zensalia.project.activities.MainActivity;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the profile menu's edit action, and putUserInfo with its checks. */
public class EditProfileTest extends AppTestCase {

    private MainActivity main;

    /** Profile tab, edit button, the sheet's edit action: the form, filled from the user. */
    private void openEditProfile() {
        main = ProfileTest.startOnProfile();
        main.findViewById(R.id.edit_profile).performClick();
        shownDialog(d -> d.findViewById(R.id.edit_profile_action) != null).findViewById(R.id.edit_profile_action).performClick();
        waitFor(() -> main.findViewById(R.id.name_field) != null && field(R.id.name_field).length() > 0);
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
}
