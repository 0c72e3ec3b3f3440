/*
 * Tests a list's offline switch. Turning it on downloads each track of the list into the proxy's
 * cache and sets the list's cached flag. Turning it off deletes every track file except those of
 * favorites. Between those steps, another list's switch stays off while that list plays, and the
 * favorites are refreshed by visiting the profile tab. With the server stopped, the first cached
 * track still plays without an alert.
 */
package com.zensalia.zensalia;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.Network.Constants;
import com.zensalia.zensalia.project.ZensaLiaApplication;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.zensalia.zensalia.HomeTest.alertTitle;
import static com.zensalia.zensalia.HomeTest.select;
import static com.zensalia.zensalia.HomeTest.startHome;
import static com.zensalia.zensalia.HomeTest.stored;
import static com.zensalia.zensalia.ListTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A list's offline switch (CachingManager) keeps its tracks where CCPlayer finds them. */
public class OfflineTest extends AppTestCase {

    /**
     * Shared by back and visitProfile, which act on the activity the test started.
     */
    private MainActivity main;

    private File track(Song song) {
        // The file the caching proxy keeps for the track's URL, whose existence is how the test
        // tells that a track is cached.
        return ZensaLiaApplication.getProxy(context).getCacheFile(Constants.trackUrl + song.getSongFile());
    }

    /** The switch of a list, once the list has given it its listener (from another thread). */
    private static Switch offlineSwitch(View list) {
        Switch offline = list.findViewById(R.id.cache_switch);
        waitFor(() -> {
            try {
                // The listener field is private to CompoundButton, so it is checked by reflection.
                // A click before it is set would toggle the switch without calling the list's
                // handler.
                Field listener = CompoundButton.class.getDeclaredField("mOnCheckedChangeListener");
                listener.setAccessible(true);
                return listener.get(offline) != null;
            } catch (ReflectiveOperationException e) {
                // A missing field fails the test at once instead of leaving the wait to poll
                // forever.
                throw new AssertionError(e);
            }
        });
        return offline;
    }

    private boolean cached(String key) {
        return userPrefs().getBoolean(key, false);
    }

    private void waitForMessage(View list, String message) {
        waitFor(() -> text(list, R.id.cache_message).equals(message));
    }

    /** The profile tab is shown (it fetches the favorites), then the Discover tab again. */
    private void visitProfile(BooleanSupplier fetched) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        tabs.getTabAt(1).select();
        waitFor(fetched);
        tabs.getTabAt(0).select();
    }

    private void back() {
        main.onBackPressed();
        // Runs the queued main-looper work, so the Discover list is back before the next openRow.
        shadowOf(main.getMainLooper()).idle();
    }

    @Test
    public void theSwitchDownloadsTracksThatPlayOfflineAndOffRemovesAllButFavorites() throws Exception {
        signInUser();
        select(context, 4);
        main = startHome();
        View list = openRow(main, 1);
        Switch charts = offlineSwitch(list);
        // The favorites, fetched while the list is open, leave the switch to the list.
        long fetched = userPrefs().getLong("fav_date_fetched", 0);
        // The wait ends when the favorites' fetch date changes, showing the profile tab's fetch
        // finished before the switch is clicked.
        visitProfile(() -> userPrefs().getLong("fav_date_fetched", 0) != fetched);
        charts.performClick();
        waitForMessage(list, main.getString(R.string.cache_done, 4, 4));
        List<Song> songs = main.getPlaylistsAdapter().getItemAt(1);
        for (Song song : songs)
            assertTrue(track(song).exists());
        assertTrue(cached("charts_cached"));

        // Another list keeps its own switch, off, while it plays.
        back();
        View playlist = openRow(main, 0);
        Switch offline = offlineSwitch(playlist);
        assertFalse(offline.isChecked());
        playlist.findViewById(R.id.listen_button).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertFalse(offline.isChecked());
        assertFalse(cached("playlist_cached"));

        // Makes song 14 a favorite on the server; %5B and %5D encode the brackets of ids[0].
        request("PUT", "/api/favorites?ids%5B0%5D=14", ApiManager.getInstance().getAccessToken(context));
        visitProfile(() -> stored(context, "table_favorites").contains("Sunday Strings"));
        back();
        View again = openRow(main, 1);
        Switch restored = offlineSwitch(again);
        waitFor(restored::isChecked);
        // The server is stopped before the click, so the song can only play from the cache.
        stopServer();
        ((RecyclerView) again.findViewById(R.id.charts_rview)).getChildAt(0).performClick();
        waitFor(() -> CCPlayer.getInstance().getDuration() > 0 && CCPlayer.getInstance().getCurrentSongId() == songs.get(0).getId());
        assertTrue(CCPlayer.getInstance().isPlaying());
        assertEquals("", alertTitle());

        restored.performClick();
        waitForMessage(again, main.getString(R.string.cache_removed));
        for (Song song : songs)
            assertEquals(song.getTrackTitle(), song.getId() == 14, track(song).exists());
        assertFalse(cached("charts_cached"));
    }
}
