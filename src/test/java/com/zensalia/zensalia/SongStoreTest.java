/*
 * Checks the song data behind the home lists: a song whose end date has passed can't be played
 * from the fetched list and still reads as unavailable from PlaylistDB; PlaylistDB, ChartsDB and
 * DigestDB find nothing for one user while another user's rows are stored; and a version 2
 * database comes back with exactly the four current song tables, emptied, which the next start
 * fills again.
 */
package com.zensalia.zensalia;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.data.ChartsDB;
import com.zensalia.zensalia.project.data.DigestDB;
import com.zensalia.zensalia.project.data.PlaylistDB;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static com.zensalia.zensalia.HomeTest.JAZZ;
import static com.zensalia.zensalia.HomeTest.query;
import static com.zensalia.zensalia.HomeTest.select;
import static com.zensalia.zensalia.HomeTest.startHome;
import static com.zensalia.zensalia.HomeTest.stored;
import static com.zensalia.zensalia.HomeTest.titles;
import static com.zensalia.zensalia.ListTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the home lists: a song past its end date (catalogue song 9) doesn't play, also
 * once read back from the database; the song tables keep each user's rows apart; the database
 * upgrade (ZensaLiaDataHelper.onUpgrade).
 */
public class SongStoreTest extends AppTestCase {

    @Test
    public void songsPastTheirEndDateDoNotPlay() throws Exception {
        signInUser();
        select(context, 2, 3);
        MainActivity main = startHome();
        List<String> playlist = titles(main.getPlaylistsAdapter().getItemAt(0));
        assertEquals(List.of("Loud Hearts", "Neon Pulse", "Low Tide Signal", "Afterhours", "Backstreet Rhymes"), playlist.subList(3, 8));
        RecyclerView list = openRow(main, 0).findViewById(R.id.charts_rview);
        int loaded = CCPlayer.getInstance().getCurrentSongId();
        // Clicking row 6 leaves the loaded song as it was: that row is the song past its end date.
        row(list, 6).performClick();
        assertEquals(loaded, CCPlayer.getInstance().getCurrentSongId());
        row(list, 3).performClick();
        assertEquals(6, CCPlayer.getInstance().getCurrentSongId());
        row(list, 5).performClick();
        main.findViewById(R.id.player_bar_next).performClick();
        // Next from row 5 must skip the unavailable row 6 and land on song 13.
        assertEquals(13, CCPlayer.getInstance().getCurrentSongId());

        // As read back from PlaylistDB at the next start.
        List<Song> restored = Robolectric.buildActivity(MainActivity.class).setup().get().getPlaylistsAdapter().getItemAt(0);
        // Index 6 is the same song, now read back with getAvailable false, while index 3 stays
        // playable.
        assertFalse(restored.get(6).getAvailable());
        assertTrue(restored.get(3).getAvailable());
    }

    @Test
    public void theSongTablesKeepEachUsersRows() throws Exception {
        signInUser();
        select(context, 2);
        startHome();
        // The user id is cleared before signing in again, so the finders below run for the newly
        // signed-in user.
        ApiManager.getInstance().setUserId("", context);
        signInUser();
        // What MainActivity reads at start, while the other user's rows are in the tables.
        PlaylistDB playlist = new PlaylistDB(context);
        ChartsDB charts = new ChartsDB(context);
        DigestDB digest = new DigestDB(context);
        // Each store is opened before findAll and closed after it.
        playlist.open();
        charts.open();
        digest.open();
        assertTrue(playlist.findAll(context).isEmpty() && charts.findAll(context).isEmpty() && digest.findAll(context).isEmpty());
        playlist.close();
        charts.close();
        digest.close();
        select(context, 4);
        startHome();
        // The new user's playlist must equal JAZZ alone, with none of the first user's rows mixed
        // in.
        assertEquals(JAZZ, stored(context, "table_playlist"));
    }

    @Test
    public void anUpgradeGivesTheSongTablesTheCurrentColumnsAndEmptiesThem() throws Exception {
        signInUser();
        startHome();
        List<String> charts = stored(context, "table_charts");
        // Opened directly, not through the app's helper, to build an old schema under it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("zensalia.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // An extra table that must be gone afterwards, and a missing digest table that must come
        // back.
        db.execSQL("CREATE TABLE table_rated (ID INTEGER PRIMARY KEY)");
        db.execSQL("DROP TABLE table_digest");
        // A version 2 charts table, from before the tags and end date columns.
        db.execSQL("ALTER TABLE table_charts RENAME TO table_old");
        // CREATE TABLE AS SELECT copies these columns with their rows, so the data stays and only
        // the newer columns are missing.
        db.execSQL("CREATE TABLE table_charts AS SELECT ID, OWNERID, SONGID, ARTISTNAME, TRACKTITLE, COVERPICTURE, SONGFILE, WEBLINK, BUYLINK,"
                + " SPOTIFYLINK, DEEZERLINK, APPLELINK, UPLOADDATE, STARTTIMER FROM table_old");
        db.execSQL("DROP TABLE table_old");
        // Marks the file as version 2 for the next open through the app.
        db.setVersion(2);
        db.close();

        String tables = "SELECT name FROM sqlite_master WHERE name LIKE 'table_%' ORDER BY name";
        List<String> current = List.of("table_charts", "table_digest", "table_favorites", "table_playlist");
        // Already at this point the four current tables exist and the charts rows are gone.
        assertEquals(current, query(context, tables));
        assertTrue(stored(context, "table_charts").isEmpty());
        // The next start stores the charts in the current columns.
        startHome();
        // Waits because the charts are stored after a fetch; they must equal the rows from before
        // the upgrade, now in the current columns.
        waitFor(() -> charts.equals(stored(context, "table_charts")));

        ChartsDB chartsDB = new ChartsDB(context);
        chartsDB.open();
        // The version is set through ChartsDB's own handle; the checks below require that an
        // upgrade from 4 rebuilds and empties the tables too.
        chartsDB.getBDD().setVersion(4);
        chartsDB.close();
        assertEquals(current, query(context, tables));
        assertTrue(stored(context, "table_charts").isEmpty());
    }
}
