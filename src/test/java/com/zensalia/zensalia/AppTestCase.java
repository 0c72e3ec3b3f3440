package com.zensalia.zensalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensalia.apiserver.ApiServer;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.Network.CachingManager;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.models.StyleSelection;
import com.zensalia.zensalia.project.models.TagSelection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one API server replacement per JVM, which Constants points at through
 * the "zensalia.api.url" setting, and the app's singletons made anew before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String DEMO_EMAIL = "demo@zensalia.test";
    public static final String DEMO_PASSWORD = "demo1234";

    private static ApiServer server;
    private static int port;

    protected Context context;

    public static synchronized ApiServer server() throws IOException {
        if (server == null) {
            server = ApiServer.start(port);
            port = server.port();
            System.setProperty("zensalia.api.url", "http://127.0.0.1:" + port);
        }
        return server;
    }

    /** Stops the API server replacement, so the app meets a lost connection; the next server() starts a fresh one on the same port. */
    public static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void resetApp() throws Exception {
        server();
        context = RuntimeEnvironment.getApplication();
        for (Class<?> singleton : new Class<?>[] {ApiManager.class, CachingManager.class, StyleSelection.class, TagSelection.class}) {
            Constructor<?> constructor = singleton.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field field = singleton.getDeclaredField("ourInstance");
            field.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
    }

    /** Runs the main looper until the condition holds, while the app's network threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Sends a request to the API server replacement, as another client would; returns "code body". */
    public static String request(String method, String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null)
            connection.setRequestProperty("Authorization", "Bearer " + token);
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers a fresh account and stores its tokens and user id in the app, as a login would. Returns its email. */
    public String signIn() throws Exception {
        String email = "user" + System.nanoTime() + "@zensalia.test";
        request("POST", "/api/register?name=Tester&email=" + email + "&password=secret1", null);
        JSONObject tokens = new JSONObject(request("POST", "/oauth/v2/token?grant_type=password&username=" + email + "&password=secret1", null).substring(4));
        ApiManager.getInstance().setAccessToken(tokens.getString("access_token"), context);
        ApiManager.getInstance().setRefreshToken(tokens.getString("refresh_token"), context);
        String user = request("GET", "/api/user", tokens.getString("access_token")).substring(4);
        ApiManager.getInstance().setUserId(String.valueOf(new JSONArray(user).getJSONObject(0).getInt("id")), context);
        return email;
    }

    /** Signs in and fetches the user, as LoginActivity does before MainActivity starts. */
    public void signInUser() throws Exception {
        signIn();
        ApiManager.getInstance().getUserInfo(new CompletionHandlerInterface(), context);
        waitFor(() -> !ApiManager.getInstance().getUserId(context).isEmpty());
    }

    /** The app's preferences of this name, read as the app stores them. */
    public SharedPreferences prefs(String name) {
        return new ObscuredSharedPreferences(context, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /** The signed-in user's preferences ("CCUser_" + id). */
    public SharedPreferences userPrefs() {
        return prefs("CCUser_" + ApiManager.getInstance().getUserId(context));
    }

    /** GET /api/user with the access token the app stored. */
    public static String storedUser(Context context) {
        try {
            return request("GET", "/api/user", ApiManager.getInstance().getAccessToken(context));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row at this position of a list, scrolled into view. */
    static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** True once every progress dialog has closed (FavoritesFragment shows one while it fetches), so that no late close reaches the next test. */
    static boolean progressClosed() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Waits for a showing dialog that passes test: the badge-start dialog may show over any other. */
    static Dialog shownDialog(Predicate<Dialog> test) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> (found[0] = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && test.test(d)).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Waits for a showing alert with a message. */
    static AlertDialog shownAlert() {
        return (AlertDialog) shownDialog(d -> d instanceof AlertDialog && !TextUtils.isEmpty(shadowOf((AlertDialog) d).getMessage()));
    }

    /** The texts a person sees on the activity's screen, one shown text, hint or button a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        appendTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                out.append(text.getText()).append('\n');
            else if (text.getHint() != null)
                out.append('[').append(text.getHint()).append("]\n");
        } else if (view.getContentDescription() != null) {
            out.append('(').append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                appendTexts(group.getChildAt(i), out);
        }
    }
}
