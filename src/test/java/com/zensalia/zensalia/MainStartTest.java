/*
 * Starts MainActivity with a session already stored and follows what it does with it. startUntil
 * collects the activities it launches, and the tests then check tokens, the user and the dialogs
 * shown. Each case first sets up server or preference state: an age already known on the server,
 * answers stored on the device, a stopped server, a refused refresh token, or a newer app version
 * in the server's catalog settings. resetApp separates the cases within one test before signing in
 * again.
 */
package com.zensalia.zensalia;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.zensalia.apiserver.ApiServer;
import com.zensalia.apiserver.Catalog;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.AskInfoActivity;
import com.zensalia.zensalia.project.activities.LoginActivity;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.activities.TagActivity;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's start with a stored session (refreshTokens, getUserInfo, checkVersions and
 * its dialogs, the age and selection screens).
 */
public class MainStartTest extends AppTestCase {
    /**
     * Assigned by startUntil or by the test itself, and read afterwards for dialogs and finishing
     * state.
     */
    private MainActivity main;

    /** signIn(); returns the access token. */
    private String signInWithId() throws Exception {
        signIn();
        return ApiManager.getInstance().getAccessToken(context);
    }

    /** Starts MainActivity; returns the screens it opened, sorted, once expected is among them. */
    private List<String> startUntil(Class<?> expected) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> seen = new ArrayList<>();
        waitFor(() -> {
            // Each poll drains every intent started so far, so all launches up to the expected one
            // are collected.
            for (Intent next; (next = nextStarted(main)) != null; )
                seen.add(next.getComponent().getClassName().replaceAll(".*\\.", ""));
            return seen.contains(expected.getSimpleName());
        });
        // Sorting makes the comparison independent of the order in which the screens were
        // launched.
        Collections.sort(seen);
        return seen;
    }

    private static List<String> dialogTexts(int id) {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, and only those holding a view with this id and
            // non-empty text.
            TextView text = dialog.isShowing() ? dialog.findViewById(id) : null;
            if (text != null && text.getText().length() > 0)
                texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void signedInStartRenewsSessionAndAsksAgeAndSelection() throws Exception {
        String oldToken = signInWithId();
        assertEquals(Arrays.asList("AskInfoActivity", "TagActivity"), startUntil(AskInfoActivity.class));
        assertFalse(main.isFinishing());

        // refreshTokens stored a new working session, and getUserInfo the user.
        SharedPreferences common = prefs("cc_common");
        String newToken = common.getString("access_token", null);
        // The token after start must differ from the one signIn stored, and the new token must get
        // a 200 answer from /api/user.
        assertNotEquals(oldToken, newToken);
        assertEquals(ApiManager.getInstance().getRefreshToken(context), common.getString("refresh_token", null));
        assertTrue(request("GET", "/api/user", newToken).startsWith("200 "));
        assertEquals("Tester", ApiManager.getInstance().getUser().getName());

        // checkVersions: same version, so no update dialog; the badge is active, so its start dialog shows.
        String badgeBody = main.getString(R.string.badge_start_body, 10);
        waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms, so delayed dialog posts get to
            // run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return dialogTexts(R.id.dialog_body).contains(badgeBody);
        });
        // No showing dialog with plain message text means that no update dialog appeared.
        assertEquals(Collections.emptyList(), dialogTexts(android.R.id.message));
    }

    @Test
    public void ageAndSelectionAskedOnlyWhileUnknown() throws Exception {
        // Age known on the server.
        request("PUT", "/api/user/basic?age=30&gender=0", signInWithId());
        assertEquals(Collections.singletonList("TagActivity"), startUntil(TagActivity.class));

        // Unknown on the server but already answered on this device.
        resetApp();
        signInWithId();
        // An age stored in the user preferences is enough to skip the age screen, even though the
        // server has none.
        userPrefs().edit().putInt("age", 0).apply();
        assertEquals(Collections.singletonList("TagActivity"), startUntil(TagActivity.class));

        // Selection already made.
        resetApp();
        signInWithId();
        // With firstSelection false, TagActivity is skipped and only AskInfoActivity opens.
        userPrefs().edit().putBoolean("firstSelection", false).apply();
        assertEquals(Collections.singletonList("AskInfoActivity"), startUntil(AskInfoActivity.class));
    }

    @Test
    public void refreshFailureKeepsSessionOfflineAndSignsOutWhenRefused() throws Exception {
        // No connection: the stored session stays in use.
        String token = signInWithId();
        stopServer();
        assertEquals(Collections.singletonList("TagActivity"), startUntil(TagActivity.class));
        // Without a connection the activity stays open and keeps the stored access token.
        assertFalse(main.isFinishing());
        assertEquals(token, ApiManager.getInstance().getAccessToken(context));

        // checkVersions answers the lost connection too.
        ANError[] failed = new ANError[1];
        ApiManager.getInstance().checkVersions(main, new CompletionHandlerInterface() {
            @Override
            public void handle(Boolean newVersion, ANError error) {
                failed[0] = error;
            }
        });
        waitFor(() -> failed[0] != null);
        assertEquals(0, failed[0].getErrorCode());

        // Refused refresh token: ApiManager.disconnect, back to the login screen.
        resetApp();
        signInWithId();
        // The refused refresh token signs the user out: login opens, main finishes, the access
        // token becomes empty and the user becomes null.
        ApiManager.getInstance().setRefreshToken("refused", context);
        assertEquals(Collections.singletonList("LoginActivity"), startUntil(LoginActivity.class));
        assertTrue(main.isFinishing());
        assertEquals("", ApiManager.getInstance().getAccessToken(context));
        assertNull(ApiManager.getInstance().getUser());
    }

    @Test
    public void newerServerVersionShowsUpdateDialog() throws Exception {
        // catalog is a private field of ApiServer, so reflection is used to reach its settings
        // map.
        Field field = ApiServer.class.getDeclaredField("catalog");
        field.setAccessible(true);
        Map<String, String> settings = ((Catalog) field.get(server())).settings;
        // put returns the previous version, and the finally block restores it so other tests see
        // the original setting.
        String version = settings.put("android_app_version", "3.0.10");
        try {
            signInWithId();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> dialogTexts(android.R.id.message).contains(main.getString(R.string.main_update_body)));
            // One answer, true, not a false one after it.
            List<Boolean> answers = new CopyOnWriteArrayList<>();
            ApiManager.getInstance().checkVersions(main, new CompletionHandlerInterface() {
                @Override
                public void handle(Boolean newVersion, ANError error) {
                    answers.add(newVersion);
                }
            });
            waitFor(() -> !answers.isEmpty());
            // The 300 ms pause leaves time for a second answer to arrive, which would make the
            // list longer than one.
            Thread.sleep(300);
            assertEquals(Collections.singletonList(true), answers);
        } finally {
            settings.put("android_app_version", version);
        }
    }
}
