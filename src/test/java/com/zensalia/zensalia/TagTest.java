/*
 * Covers TagActivity, the style and tag picker: Go enables only while something is picked, select
 * all and unselect all, what Go stores in the user's preferences, the refetch of the home lists
 * for the picked ids, and the selection coming back at the next start. The other two tests swap
 * the server's /api/styles reply for one with no styles, and stop the server, to see what the
 * screen shows then. cells maps each cell's title to its TagCell in display order, and picked and
 * openTags build on it.
 */
package com.zensalia.zensalia;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.zensalia.apiserver.ApiServer;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.activities.TagActivity;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.models.StyleSelection;
import com.zensalia.zensalia.project.models.TagSelection;
import com.zensalia.zensalia.project.views.TagCell;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * TagActivity picks styles and tags; Go stores them, the home lists are fetched again for
 * them (getSelectionAsParameter), and they come back at the next start (retrieveFromPreferences).
 */
public class TagTest extends AppTestCase {

    /** The cells shown, in order, by title. */
    private static Map<String, TagCell> cells(TagActivity tags) {
        ViewGroup container = tags.findViewById(R.id.tags_container);
        // LinkedHashMap keeps screen order, which picked and the list comparisons rely on; a
        // repeated title would keep only the later cell.
        Map<String, TagCell> cells = new LinkedHashMap<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            TagCell cell = container.getChildAt(i).findViewById(R.id.tag_cell);
            cells.put(cell.getText().toString(), cell);
        }
        return cells;
    }

    private static List<String> picked(TagActivity tags) {
        return cells(tags).entrySet().stream().filter(e -> e.getValue().isStatePicked()).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private static TagActivity openTags(MainActivity main) {
        main.findViewById(R.id.preferences).performClick();
        TagActivity tags = Robolectric.buildActivity(TagActivity.class, nextStarted(main)).setup().get();
        // The test catalogue gives ten cells, and every test below waits for all of them.
        waitFor(() -> cells(tags).size() == 10);
        return tags;
    }

    @Test
    public void pickedStylesAndTagsAreStoredSentAndRestored() throws Exception {
        signIn();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // The versions check, the user and the first fetch (no selection yet) are in before the tag screen opens.
        SharedPreferences common = prefs("cc_common");
        waitFor(() -> common.contains("stylesTagsVersion") && ApiManager.getInstance().getUser() != null
                && !main.getPlaylistsAdapter().getItemAt(0).isEmpty());
        while (nextStarted(main) != null) ;

        TagActivity tags = openTags(main);
        View go = tags.findViewById(R.id.go_button);
        View selectAll = tags.findViewById(R.id.select_all);
        assertTrue(picked(tags).isEmpty() && !go.isEnabled());
        selectAll.performClick();
        // Select all picks all ten, enables Go and hides its own button.
        assertTrue(picked(tags).size() == 10 && go.isEnabled() && !selectAll.isShown());
        // "Unselect all" shows exactly while every cell is picked.
        cells(tags).get("rock").performClick();
        cells(tags).get("jazz").performClick();
        assertTrue(selectAll.isShown());
        // After two unpicks select_all shows; picking both back makes every cell picked again, so
        // it hides.
        cells(tags).get("jazz").performClick();
        cells(tags).get("rock").performClick();
        assertFalse(selectAll.isShown());
        tags.findViewById(R.id.unselect_all).performClick();
        assertTrue(picked(tags).isEmpty() && !go.isEnabled() && selectAll.isShown());

        // Unpicking the only picked cell disables Go again.
        for (String title : Arrays.asList("rock", "rock", "rock", "acoustic", "jazz")) {
            // rock taken three times ends picked (on, off, on), and after every tap Go is enabled
            // exactly when something is picked.
            cells(tags).get(title).performClick();
            assertEquals(!picked(tags).isEmpty(), go.isEnabled());
        }
        // picked follows screen order, so this is also the order of these cells on screen.
        assertEquals(Arrays.asList("rock", "acoustic", "jazz"), picked(tags));
        go.performClick();
        assertTrue(tags.isFinishing());
        SharedPreferences user = userPrefs();
        assertFalse(user.getBoolean("firstSelection", true));
        // shouldRefresh is cleared once the home lists have been fetched again, as checked after
        // the restart below.
        assertTrue(user.getBoolean("shouldRefresh", false));

        // Back home, the lists are fetched again for the selection.
        home.pause().stop().restart().start().resume();
        // The selection is styles 2 and 4 and tag 3, sent as styles[0]=2, styles[1]=4 and
        // tags[0]=3 with the brackets escaped as %5B and %5D; the expected ids come from asking
        // the server the same question.
        JSONArray expected = new JSONArray(request("GET", "/api/playlist?styles%5B0%5D=2&styles%5B1%5D=4&tags%5B0%5D=3",
                ApiManager.getInstance().getAccessToken(context)).substring(4));
        List<Integer> expectedIds = IntStream.range(0, expected.length()).mapToObj(i -> expected.optJSONObject(i).optInt("Id")).collect(Collectors.toList());
        // Compared in order, so the home list must match the server's reply id by id.
        waitFor(() -> main.getPlaylistsAdapter().getItemAt(0).stream().map(Song::getId).collect(Collectors.toList()).equals(expectedIds));
        assertFalse(user.getBoolean("shouldRefresh", true));

        // At the next start the selection comes back from the preferences.
        home.pause().stop().destroy();
        resetApp();
        // The selection singletons must be refilled from the stored preferences when MainActivity
        // starts.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList(2, 4), StyleSelection.getInstance().getSelectionIds());
        assertEquals(Arrays.asList(3), TagSelection.getInstance().getSelectionIds());
        TagActivity reopened = openTags(again);
        assertEquals(Arrays.asList("rock", "acoustic", "jazz"), picked(reopened));
        // Go starts enabled because the restored cells are picked.
        assertTrue(reopened.findViewById(R.id.go_button).isEnabled());
    }

    @Test
    public void tagScreenShowsTheTagsWhenTheStylesReplyHasNone() throws Exception {
        signIn();
        // Reaches ApiServer's private HttpServer by reflection to add a context on the same
        // server.
        Field field = ApiServer.class.getDeclaredField("server");
        field.setAccessible(true);
        HttpServer http = (HttpServer) field.get(server());
        // A one-element array lets the handler see each reply the loop sets.
        String[] reply = {"{}"};
        // HttpServer sends a request to the longest matching context path, so this answers
        // /api/styles ahead of ApiServer's "/" handler.
        http.createContext("/api/styles", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            // A reply with no styles key and one with an empty styles list.
            for (String styles : Arrays.asList("{}", "{\"styles\":[]}")) {
                reply[0] = styles;
                TagActivity tags = Robolectric.buildActivity(TagActivity.class).setup().get();
                // The latest dialog right after setup is taken as the progress dialog, and its
                // closing marks the load as finished.
                Dialog progress = ShadowDialog.getLatestDialog();
                waitFor(() -> !progress.isShowing());
                // Only the six tags then show, in this order.
                assertEquals(Arrays.asList("chill", "energetic", "acoustic", "night", "summer", "hip hop"), new ArrayList<>(cells(tags).keySet()));
            }
        } finally {
            // Removing the context lets the "/" handler answer /api/styles again.
            http.removeContext("/api/styles");
        }
    }

    @Test
    public void tagScreenWithoutConnectionShowsNoCells() throws Exception {
        signIn();
        stopServer();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread, since a crash on a background thread would
        // not fail the test by itself.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            TagActivity tags = Robolectric.buildActivity(TagActivity.class).setup().get();
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> !progress.isShowing());
            Thread.sleep(300); // lets a crash on the network thread reach the handler
            assertEquals(Arrays.asList(), crashes);
            assertEquals(View.VISIBLE, tags.findViewById(R.id.tag_presentation).getVisibility());
            assertEquals(0, cells(tags).size());
            assertFalse(tags.findViewById(R.id.go_button).isEnabled());
        } finally {
            // Puts back the earlier handler so later tests aren't affected.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
