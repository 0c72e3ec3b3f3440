/*
 * Checks the sheet that a song row's more button opens on the charts list: which streaming links
 * it shows for the More tab switches, the intent each button starts, adding and removing
 * favorites, and the alert when sharing fails. startOnCharts signs in, starts MainActivity, clicks
 * the given switches on pager page 2 and returns to page 0 with the charts shown; openMenu, tap
 * and songId then work on that list through the main field. serverFavorites asks the server
 * directly with the current access token, so favorites are checked where they are kept as well as
 * on screen.
 */
package com.zensalia.zensalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.adapters.SongAdapter;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The song menu of a row's more button, and the favorites it keeps per user. */
public class SongMenuTest extends AppTestCase {

    /**
     * Set by startOnCharts; every other helper reads its views, so that call comes first in each
     * test.
     */
    private MainActivity main;

    /** A new user with these More tab switches on, on the charts list, once the start has fetched the favorites. */
    private void startOnCharts(int... switches) throws Exception {
        signIn();
        main = ProfileTest.startMain();
        // Waits until favFetched is set and the progress is gone, so the start's own favorites
        // fetch is done before a test changes them; the loop below then takes off every activity
        // started so far, leaving later nextStarted calls only what a menu button starts.
        waitFor(() -> userPrefs().getBoolean("favFetched", false) && progressClosed());
        while (nextStarted(main) != null) ;
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Page 2 holds the switches clicked below; page 0 is shown again before the charts are
        // opened.
        pager.setCurrentItem(2);
        for (int id : switches)
            main.findViewById(id).performClick();
        pager.setCurrentItem(0);
        main.showPlaylist(PlaylistSource.CHARTS);
        // More than one child means at least two rows are laid out, which the favorites test needs
        // for row 1.
        waitFor(() -> rows() != null && rows().getChildCount() > 1);
    }

    private RecyclerView rows() {
        return main.findViewById(R.id.charts_rview);
    }

    private int songId(int row) {
        // Reads the adapter at the row's position, giving the id that the expected links are built
        // from.
        return ((SongAdapter) rows().getAdapter()).getItem(row).getId();
    }

    private Dialog openMenu(int row) {
        rows().getChildAt(row).findViewById(R.id.more_info).performClick();
        // The song sheet is told apart from other dialogs by having an open_share view.
        return shownDialog(d -> d.findViewById(R.id.open_share) != null);
    }

    private static boolean shown(Dialog sheet, int id) {
        return sheet.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Intent tap(int row, int button) {
        openMenu(row).findViewById(button).performClick();
        // Waits until some activity has been started and then takes it, so the caller gets the
        // intent this button caused.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return nextStarted(main);
    }

    /** The user's favorite ids on the server, in its order: "3,5". */
    private String serverFavorites() {
        try {
            // Pulls each "Id" number from the reply in order: a list holding songs 3 and 5 gives
            // "3,5", an empty list gives "".
            return Pattern.compile("\"Id\":(\\d+)").matcher(request("GET", "/api/favorites", ApiManager.getInstance().getAccessToken(context)))
                    .results().map(r -> r.group(1)).collect(Collectors.joining(","));
        } catch (IOException e) {
            // Unchecked so the call can sit inside the waitFor conditions.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void menuOpensServicesLinksAndShare() throws Exception {
        // Deezer and Spotify are switched on and Apple is left off, so only the first two
        // containers show.
        startOnCharts(R.id.deezer_switch, R.id.spotify_switch);
        int id = songId(0);
        Dialog sheet = openMenu(0);
        assertTrue(shown(sheet, R.id.deezer_container) && shown(sheet, R.id.spotify_container));
        assertFalse(shown(sheet, R.id.apple_container));
        sheet.findViewById(R.id.deezer_container).performClick();
        // The server's Deezer link ends in "deezer/track/<id>?"; taking the text after the last
        // "/" less its final character leaves the id, e.g. "7?" gives 7, which the app puts into
        // this deezer: link.
        assertEquals("deezer://www.deezer.com/track/" + id + "?autoplay=true", nextStarted(main).getDataString());
        // These endings are the paths ApiServer.songJson puts after its link base, so each button
        // opens the server's link for that song.
        assertTrue(tap(0, R.id.spotify_container).getDataString().endsWith("/spotify/track/" + id));
        assertTrue(tap(0, R.id.open_buy).getDataString().endsWith("/buy/" + id));
        assertTrue(tap(0, R.id.open_website).getDataString().endsWith("/songs/" + id));
        Intent chooser = tap(0, R.id.open_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text ends with the /share/<id> URL that GET
        // /api/share returns.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/" + id));
    }

    /** Add, add, remove reach the server; a second user on the device gets none of them. */
    @Test
    public void favoritesAreSentAndKeptPerUser() throws Exception {
        startOnCharts();
        int first = songId(0), second = songId(1);
        Dialog sheet = openMenu(0);
        assertFalse(shown(sheet, R.id.remove_favorites));
        sheet.findViewById(R.id.add_favorites).performClick();
        // PUT /api/favorites replaces the whole list, so after the second add the server holds
        // both ids only if the app sent both, in add order.
        waitFor(() -> serverFavorites().equals("" + first));
        openMenu(1).findViewById(R.id.add_favorites).performClick();
        waitFor(() -> serverFavorites().equals(first + "," + second));
        sheet = openMenu(0);
        // Once a song is a favorite its sheet shows remove and hides add.
        assertFalse(shown(sheet, R.id.add_favorites));
        sheet.findViewById(R.id.remove_favorites).performClick();
        waitFor(() -> serverFavorites().equals("" + second));
        waitFor(() -> text(main, R.id.nb_fav).equals("1"));
        // The count of 1 goes with the singular word.
        assertEquals("track", text(main, R.id.nb_fav_text));
        main.finish();

        // The second sign-in is a new user, so nothing the first user favorited may show as a
        // favorite for it.
        resetApp();
        startOnCharts();
        // The charts order depends on ratings, plays and ids, none of which favorites change, so
        // row 1 is still the song the first user kept.
        assertEquals(second, songId(1));
        sheet = openMenu(1);
        assertTrue(shown(sheet, R.id.add_favorites));
        // Closed without a change, so only the add below reaches the server.
        sheet.findViewById(R.id.bottom_close).performClick();
        openMenu(0).findViewById(R.id.add_favorites).performClick();
        // The server holds only this user's add, although the first user still has the other song.
        waitFor(() -> serverFavorites().equals("" + first));
        waitFor(() -> text(main, R.id.nb_fav).equals("1"));
    }

    /** Added from the home tab, removed from the Profile tab's menu: it reaches the server at once and stays removed. */
    @Test
    public void lastFavoriteRemovedFromTheProfileStaysRemoved() throws Exception {
        startOnCharts();
        int first = songId(0);
        openMenu(0).findViewById(R.id.add_favorites).performClick();
        waitFor(() -> serverFavorites().equals("" + first));
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        // The pager was just moved to page 1, the Profile tab holding this favorites list.
        RecyclerView favorites = main.findViewById(R.id.fav_rview);
        waitFor(() -> favorites.getChildCount() == 1 && progressClosed());
        favorites.getChildAt(0).findViewById(R.id.more_info).performClick();
        shownDialog(d -> d.findViewById(R.id.open_share) != null).findViewById(R.id.remove_favorites).performClick();
        waitFor(() -> text(main, R.id.nb_fav).equals("0") && progressClosed());
        // After the count shows 0, the server list, the local table_favorites rows and the Profile
        // list's adapter must all be empty.
        assertEquals("", serverFavorites());
        assertEquals(0, HomeTest.stored(context, "table_favorites").size());
        assertEquals(0, favorites.getAdapter().getItemCount());
    }

    @Test
    public void shareFailureShowsAlert() throws Exception {
        startOnCharts();
        // The server knows no such token and answers 401, so the share request fails.
        ApiManager.getInstance().setAccessToken("expired", context);
        openMenu(0).findViewById(R.id.open_share).performClick();
        AlertDialog alert = shownAlert();
        assertEquals(main.getString(R.string.alert_internet_title), shadowOf(alert).getTitle().toString());
        // No chooser may be started when the share URL could not be fetched.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
