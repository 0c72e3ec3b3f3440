/*
 * Tests the home list in the Discover tab against the API server replacement, and holds static
 * helpers that other tests reuse. select fetches the styles through StyleSelection, picks ids and
 * stores the selection; startHome and waitForRows wait until the tips give way to the rows. query
 * and stored read the app's database directly, filtered by the signed-in user's id. The tests
 * cover storing the fetched list in three tables, the badge counter, a screen turn during a pull,
 * rotating tips, the offline alert and the daily refetch.
 */
package com.zensalia.zensalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.data.ChartsDB;
import com.zensalia.zensalia.project.fragments.DiscoverFragment;
import com.zensalia.zensalia.project.fragments.PlaylistsFragment;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.models.StyleSelection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home list (PlaylistsFragment). Its helpers serve ListTest, OfflineTest, SongStoreTest. */
public class HomeTest extends AppTestCase {

    /**
     * The titles the server returns for style 4, in order; the stored playlist table and the
     * adapter's first row must equal this exactly.
     */
    static final List<String> JAZZ = List.of("Blue Lantern", "Slow Brass", "Summer Swing", "Sunday Strings");
    private MainActivity main;

    /** Picks these styles and stores them, as TagActivity's Go does. */
    static void select(Context context, int... styleIds) {
        StyleSelection styles = StyleSelection.getInstance();
        // An array so that the callback can set the flag; waitFor runs the main looper, which lets
        // the callback arrive.
        boolean[] done = {false};
        styles.fetch(new CompletionHandlerInterface() {
            @Override
            public void handle(Boolean success, com.androidnetworking.error.ANError error) {
                done[0] = true;
            }
        }, context);
        waitFor(() -> done[0]);
        // The fetch must finish first, or getStyleFromId has no styles to look the ids up in.
        for (int id : styleIds)
            styles.addStyleToSelection(styles.getStyleFromId(id));
        styles.storeSelection(context);
    }

    /** Starts and waits until the home rows are back in place of the tips. */
    static MainActivity startHome() {
        return waitForRows(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static MainActivity waitForRows(MainActivity main) {
        // Both conditions are needed, because the tips layout stays shown while the fetch runs.
        waitFor(() -> !shown(main, R.id.tips_layout) && shown(main, R.id.playlists_rview));
        return main;
    }

    /** The home list, or the list opened over it, in the Discover tab. */
    static Fragment discoverShows(MainActivity main) {
        // DiscoverFragment keeps the home list, or a list opened over it, in its child manager
        // under frag_container; without a DiscoverFragment this returns null.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof DiscoverFragment)
                return fragment.getChildFragmentManager().findFragmentById(R.id.frag_container);
        return null;
    }

    static boolean shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    static boolean shown(View root, int id) {
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window.
        return root.findViewById(id).isShown();
    }

    static List<String> titles(List<Song> songs) {
        return songs.stream().map(Song::getTrackTitle).collect(Collectors.toList());
    }

    /** The first column of a query on the app's database, with the user id as its parameter. */
    static List<String> query(Context context, String sql) {
        ChartsDB db = new ChartsDB(context);
        db.open();
        // The user id is bound only when the SQL holds a placeholder, and only one argument is
        // given.
        Cursor rows = db.getBDD().rawQuery(sql, sql.contains("?") ? new String[] {ApiManager.getInstance().getUserId(context)} : null);
        List<String> values = new ArrayList<>();
        while (rows.moveToNext())
            values.add(rows.getString(0));
        rows.close();
        db.close();
        return values;
    }

    /** The titles of the user's rows in a song table. */
    static List<String> stored(Context context, String table) {
        // The table name is joined into the SQL as is; ORDER BY ID lists rows in id order.
        return query(context, "SELECT TRACKTITLE FROM " + table + " WHERE OWNERID = ? ORDER BY ID");
    }

    static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty title means no alert is open, including one shown earlier and since dismissed.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Calls onRefresh directly, as a swipe would; the cast fails if another list is open over
     * home.
     */
    private void pull() {
        ((PlaylistsFragment) discoverShows(main)).onRefresh();
        shadowOf(main.getMainLooper()).idle();
    }

    private String tip() {
        return text(main, R.id.tips_text);
    }

    @Test
    public void homeFetchesTheSelectionAndStoresIt() throws Exception {
        signInUser();
        select(context, 4);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main, R.id.tips_layout));
        // The tips show with tip_1 right after setup, before the answer arrives.
        assertEquals(main.getString(R.string.tip_1), tip());
        waitForRows(main);
        assertEquals(JAZZ, stored(context, "table_playlist"));
        assertEquals(4, stored(context, "table_charts").size());
        // containsAll, because the digest table may hold more than the playlist.
        assertTrue(stored(context, "table_digest").containsAll(JAZZ));
        assertTrue(text(main, R.id.tagsTextView).startsWith("#Jazz"));
        RecyclerView rows = main.findViewById(R.id.playlists_rview);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals(main.getString(R.string.playlist_big_title), text(rows.getChildAt(0), R.id.playlist_big_title));
        assertEquals(JAZZ, titles(main.getPlaylistsAdapter().getItemAt(0)));
    }

    @Test
    public void badgeProgressShowsRatingsTowardTheGoal() throws Exception {
        signInUser();
        main = startHome();
        SharedPreferences common = prefs("cc_common");
        // The goal of 10 must be stored before rating, since the score text reads against it.
        waitFor(() -> common.getInt("rating_goal", 0) == 10);
        rate(3);
        assertEquals("3/10", text(main, R.id.rating_score));
        assertTrue(shown(main, R.id.rating_score) && shown(main, R.id.playlist_rate_text) && !shown(main, R.id.playlist_rate_text_centered));
        rate(7);
        // 3 + 7 = 10 reaches the goal: the centred text replaces the score and its label.
        assertTrue(shown(main, R.id.playlist_rate_text_centered) && !shown(main, R.id.rating_score) && !shown(main, R.id.playlist_rate_text));
    }

    /** Ratings on the rating screen, opened from the profile tab, then back home. */
    private void rate(int ratings) {
        // Opens the rating screen for a result; the count goes up directly on ApiManager, then
        // RESULT_OK comes back with the started intent and the looper runs the update.
        main.findViewById(R.id.rate_new_profile).performClick();
        for (int i = 0; i < ratings; i++)
            ApiManager.getInstance().incrementBadgeRatingNb(main);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(main.getMainLooper()).idle();
    }

    /** The screen turns while a pull waits: the old list's answer shows nothing, the new list follows the ratings. */
    @Test
    public void aTurnedScreenKeepsTheHomeListAndItsBadge() throws Exception {
        signInUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = waitForRows(ProfileTest.startMain(controller));
        // Waits for the goal, then the next loop throws away every intent started so far.
        waitFor(() -> prefs("cc_common").getInt("rating_goal", 0) == 10);
        while (nextStarted(main) != null) ;
        View old = discoverShows(main).getView();
        // The pull and the recreate both run while the test thread holds the server object's
        // monitor; the answer is awaited only after the block ends.
        synchronized (server()) {
            pull();
            controller.recreate();
        }
        // Tips gone from the old view show that its answer was handled; no alert comes from it.
        waitFor(() -> old.findViewById(R.id.tips_layout).getVisibility() == View.GONE);
        assertEquals("", alertTitle());
        // The controller now holds the recreated activity, and its badge still counts ratings.
        main = waitForRows(ProfileTest.startMain(controller));
        rate(3);
        assertEquals("3/10", text(main, R.id.rating_score));
    }

    @Test
    public void aPullFetchesTheNewSelectionTipsRotateAndOfflineItAlerts() throws Exception {
        signInUser();
        main = startHome();
        select(context, 2);
        pull();
        // Each pull advances the tip: tip_1 at start, then tip_2 and tip_3, and the fourth shown
        // tip is tip_1 again.
        assertEquals(main.getString(R.string.tip_2), tip());
        // Sunday Strings appears in both the jazz and the rock lists.
        List<String> rock = List.of("Rust and Thunder", "Northern Road", "Loud Hearts", "Sunday Strings");
        waitFor(() -> stored(context, "table_playlist").equals(rock) && titles(main.getPlaylistsAdapter().getItemAt(0)).equals(rock));
        waitForRows(main);
        pull();
        assertEquals(main.getString(R.string.tip_3), tip());
        waitForRows(main);

        // With the server stopped, the pull alerts, but the rock list stays in the adapter and in
        // the table.
        stopServer();
        pull();
        assertEquals(main.getString(R.string.tip_1), tip());
        waitFor(() -> alertTitle().equals(main.getString(R.string.alert_internet_title)));
        waitForRows(main);
        assertEquals(rock, titles(main.getPlaylistsAdapter().getItemAt(0)));
        assertEquals(rock, stored(context, "table_playlist"));

        // A day later the start fetches by itself, silently, and shows what was stored.
        ShadowAlertDialog.reset();
        // Moves the fetch date back 86400000 ms, one day, so the new start fetches on its own; the
        // server is still stopped, yet no alert shows and the stored list appears.
        userPrefs().edit().putLong("playlists_date_fetched", System.currentTimeMillis() - 86400000L).apply();
        main = startHome();
        assertEquals("", alertTitle());
        assertEquals(rock, titles(main.getPlaylistsAdapter().getItemAt(0)));
    }
}
