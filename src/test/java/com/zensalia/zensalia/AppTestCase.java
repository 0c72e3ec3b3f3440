package com.zensalia.zensalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensalia.apiserver.ApiServer;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.Network.CachingManager;
import com.zensalia.zensalia.project.models.StyleSelection;
import com.zensalia.zensalia.project.models.TagSelection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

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

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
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
