/*
 * Tests the age and gender questions through AskInfoActivity and AgeActivity, run against the API
 * server replacement. Each test signs in a fresh account and drives the screens with Robolectric.
 * It then polls GET /api/user through waitForStored until the user record holds the expected age
 * and gender, and checks the age kept in the user's preferences. The first test answers both
 * questions, in both orders; the second leaves by close or back and expects age 0 with gender -1.
 */
package com.zensalia.zensalia;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zensalia.zensalia.project.activities.AgeActivity;
import com.zensalia.zensalia.project.activities.AskInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.zensalia.zensalia.LoginTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The age and gender questions, answered or skipped. */
public class AgeTest extends AppTestCase {

    /**
     * Index counts the children of age_list, so 0 is the first age row; the check box is looked up
     * inside that row.
     */
    private static CheckBox ageBox(AgeActivity age, int index) {
        return ((ViewGroup) age.findViewById(R.id.age_list)).getChildAt(index).findViewById(R.id.check_box);
    }

    /** Waits until the server stores this age and gender, and checks the age kept on the device. */
    private void waitForStored(int age, int gender) {
        // Matches the raw "code body" text of the server's answer, so "age" must be followed
        // directly by "gender" and a comma; for example, age 30 and gender 1 look for
        // "age":30,"gender":1, in the text.
        waitFor(() -> storedUser(context).contains("\"age\":" + age + ",\"gender\":" + gender + ","));
        // The default of -1 makes a missing key fail for every age the tests use, including 0.
        assertEquals(age, userPrefs().getInt("age", -1));
    }

    @Test
    public void chosenGenderAndAgeReachTheServer() throws Exception {
        signIn();
        AskInfoActivity ask = Robolectric.buildActivity(AskInfoActivity.class).setup().get();
        click(ask, R.string.label_next_button);
        // AgeActivity is built from the very intent AskInfoActivity started, so anything it puts
        // in the extras reaches the screen.
        Intent intent = nextStarted(ask);
        assertEquals(AgeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(ask.isFinishing());

        AgeActivity age = Robolectric.buildActivity(AgeActivity.class, intent).setup().get();
        age.findViewById(R.id.female).performClick();
        // A gender alone leaves Start disabled; it enables only once an age is checked as well.
        assertFalse(age.findViewById(R.id.start_button).isEnabled());
        ageBox(age, 0).performClick();
        ageBox(age, 2).performClick();
        // Checking the third box unchecked the first, so the age boxes behave as a single choice;
        // the third row is stored as 30.
        assertFalse(ageBox(age, 0).isChecked());
        assertTrue(age.findViewById(R.id.start_button).isEnabled());
        click(age, R.string.label_start_button);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForStored(30, 1);
        // The activity is only expected to be finishing after the main looper's clock has moved
        // 1.5 seconds on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(age.isFinishing());

        // Age first, then gender: the gender button enables Start.
        AgeActivity again = Robolectric.buildActivity(AgeActivity.class).setup().get();
        ageBox(again, 0).performClick();
        assertFalse(again.findViewById(R.id.start_button).isEnabled());
        again.findViewById(R.id.male).performClick();
        assertTrue(again.findViewById(R.id.start_button).isEnabled());
        click(again, R.string.label_start_button);
        // Male is stored as gender 0 and the first age row as 16.
        waitForStored(16, 0);
    }

    @Test
    public void closeAndBackSendNoAnswer() throws Exception {
        signIn();
        AskInfoActivity ask = Robolectric.buildActivity(AskInfoActivity.class).setup().get();
        click(ask, R.string.label_close_button);
        // Closing without an answer still writes to the server: age 0 and gender -1.
        waitForStored(0, -1);
        assertTrue(ask.isFinishing());

        // Each case signs in a new account, so waitForStored can only pass on an answer sent by
        // this screen.
        signIn();
        AskInfoActivity back = Robolectric.buildActivity(AskInfoActivity.class).setup().get();
        back.onBackPressed();
        waitForStored(0, -1);
        assertTrue(back.isFinishing());

        signIn();
        AgeActivity age = Robolectric.buildActivity(AgeActivity.class).setup().get();
        click(age, R.string.label_close_button);
        waitForStored(0, -1);
        assertTrue(age.isFinishing());
    }
}
