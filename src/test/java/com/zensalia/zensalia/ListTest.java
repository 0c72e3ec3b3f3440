/*
 * Drives the list pages opened from the home screen under Robolectric. openRow taps a home row and
 * waits for the ChartsFragment it opens, and each test then checks that list's title, its rows and
 * its stored table against the home adapter and the local server. The cases are going back home, a
 * list fetching by itself when its fetch date is a day old, a load-more row that gives way to
 * fetched songs, a refresh still pending when the activity is recreated, and a stopped server.
 * Helpers such as startHome, stored and titles come from HomeTest, and the rest come from
 * AppTestCase.
 */
package com.zensalia.zensalia;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.fragments.ChartsFragment;
import com.zensalia.zensalia.project.fragments.PlaylistsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zensalia.zensalia.HomeTest.JAZZ;
import static com.zensalia.zensalia.HomeTest.alertTitle;
import static com.zensalia.zensalia.HomeTest.discoverShows;
import static com.zensalia.zensalia.HomeTest.shown;
import static com.zensalia.zensalia.HomeTest.startHome;
import static com.zensalia.zensalia.HomeTest.stored;
import static com.zensalia.zensalia.HomeTest.titles;
import static com.zensalia.zensalia.HomeTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A list (ChartsFragment) opened from a home row, with its own fetch; back returns home. */
public class ListTest extends AppTestCase {

    /** Taps a home row (scrolled into view) and returns the list it opens. */
    static View openRow(MainActivity main, int row) {
        // The click goes to the row's playlist_container. The wait then needs both the
        // ChartsFragment in place and its view created, because callers read views from the
        // returned list straight away.
        row(main.findViewById(R.id.playlists_rview), row).findViewById(R.id.playlist_container).performClick();
        waitFor(() -> discoverShows(main) instanceof ChartsFragment && discoverShows(main).getView() != null);
        return discoverShows(main).getView();
    }

    private static int listSize(View list) {
        // Counts the adapter's items rather than the RecyclerView's children, so rows that are not
        // laid out still count.
        return ((RecyclerView) list.findViewById(R.id.charts_rview)).getAdapter().getItemCount();
    }

    @Test
    public void homeRowsOpenTheirListAndBackReturnsHome() throws Exception {
        signInUser();
        MainActivity main = startHome();
        // Titles are read from home row 1 before it is opened, so the list can be compared with
        // what home showed.
        List<String> charts = titles(main.getPlaylistsAdapter().getItemAt(1));
        View list = openRow(main, 1);
        assertEquals(main.getString(R.string.charts_big_title), text(list, R.id.playlist_title));
        RecyclerView songs = list.findViewById(R.id.charts_rview);
        // Rows are bound later, so reading child 0 before this wait could find nothing.
        waitFor(() -> songs.getChildCount() > 0);
        assertEquals(charts.size(), listSize(list));
        assertEquals("#1  ", text(songs.getChildAt(0), R.id.charts_position));
        assertEquals(charts.get(0), text(songs.getChildAt(0), R.id.song_title));
        list.findViewById(R.id.back_discover).performClick();
        // Running the main looper's queued work lets the back click's fragment change finish
        // before Discover is checked.
        shadowOf(main.getMainLooper()).idle();
        assertTrue(discoverShows(main) instanceof PlaylistsFragment && shown(main, R.id.playlists_rview));
        assertEquals(main.getString(R.string.playlist_big_title), text(openRow(main, 0), R.id.playlist_title));
    }

    @Test
    public void thePlaylistFetchesOnItsOwnDayGrowsOverItsLoadMoreRowAndATurnCrashesNothing() throws Exception {
        signInUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = waitForRows(controller.get());
        // The charts were fetched today, the playlist yesterday: the playlist fetches by itself.
        userPrefs().edit().putLong("playlist_date_fetched", System.currentTimeMillis() - 86400000L).apply();
        HomeTest.select(context, 4, 2);
        View list = openRow(main, 0);
        // Seven stored songs are followed by a load-more row, so index 7 of the list is that row,
        // a plain TextView.
        waitFor(() -> stored(context, "table_playlist").size() == 7 && !shown(list, R.id.tips_layout) && shown(list, R.id.charts_rview));
        RecyclerView songs = list.findViewById(R.id.charts_rview);
        assertEquals(main.getString(R.string.label_load_more), ((TextView) row(songs, 7)).getText().toString());

        HomeTest.select(context, 4, 2, 1);
        ((ChartsFragment) discoverShows(main)).onRefresh();
        waitFor(() -> stored(context, "table_playlist").size() == 11 && !shown(list, R.id.tips_layout) && shown(list, R.id.charts_rview));
        // After the refresh the table holds 11 songs, and index 7, which held the load-more row,
        // now shows the eighth title of home row 0.
        assertEquals(titles(main.getPlaylistsAdapter().getItemAt(0)).get(7), text(row(songs, 7), R.id.song_title));

        // The screen turns while a pull waits: the old list's answer is neither shown nor stored.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is kept so the finally block can put it back for later
        // tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread, such as a network callback, are collected here
        // instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // onRefresh and recreate both run while this thread holds server()'s monitor, so the
            // recreate happens before the thread leaves the block.
            synchronized (server()) {
                ((ChartsFragment) discoverShows(main)).onRefresh();
                controller.recreate();
            }
            // list is still the view of the fragment from before the recreate, and its tips layout
            // going away shows that its pull has ended.
            waitFor(() -> list.findViewById(R.id.tips_layout).getVisibility() == View.GONE);
            Thread.sleep(300); // lets a crash on the network thread reach the handler
            // An empty crash list and an empty alert title mean the old fragment's answer neither
            // threw nor raised an alert.
            assertEquals(List.of(), crashes);
            assertEquals("", alertTitle());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void anEmptyListOpensWithItsTitleAndNoRows() throws Exception {
        signIn();
        // The server is stopped before start, so the list has nothing to load and must still open
        // with its title and zero items.
        stopServer();
        MainActivity main = startHome();
        View list = openRow(main, 1);
        assertEquals(main.getString(R.string.charts_big_title), text(list, R.id.playlist_title));
        assertEquals(0, listSize(list));
    }

    @Test
    public void aListFetchesByItselfOnANewDayAndAlertsWhenAPullFindsNoConnection() throws Exception {
        signInUser();
        MainActivity main = startHome();
        userPrefs().edit().putLong("charts_date_fetched", System.currentTimeMillis() - 86400000L).apply();
        HomeTest.select(context, 4);
        View list = openRow(main, 1);
        // The tips layout with tip_2 shows while the fetch runs, and it hides once the four songs
        // are stored.
        waitFor(() -> shown(list, R.id.tips_layout));
        assertEquals(main.getString(R.string.tip_2), text(list, R.id.tips_text));
        waitFor(() -> !shown(list, R.id.tips_layout) && stored(context, "table_charts").size() == 4);
        assertTrue(stored(context, "table_charts").containsAll(JAZZ));
        assertEquals(stored(context, "table_charts"), titles(main.getPlaylistsAdapter().getItemAt(1)));
        assertEquals(4, listSize(list));

        // With the server stopped, the pull raises the internet alert, while the list keeps its
        // four rows and the table keeps the JAZZ titles.
        stopServer();
        ((ChartsFragment) discoverShows(main)).onRefresh();
        waitFor(() -> alertTitle().equals(main.getString(R.string.alert_internet_title)));
        waitFor(() -> !shown(list, R.id.tips_layout) && shown(list, R.id.charts_rview));
        assertEquals(4, listSize(list));
        assertTrue(stored(context, "table_charts").containsAll(JAZZ));
    }
}
