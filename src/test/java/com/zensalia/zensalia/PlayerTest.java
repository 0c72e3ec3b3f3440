/*
 * Robolectric tests that drive playback through the app's own views, notification and service,
 * then check the shared CCPlayer for the loaded song id, position and playing state. Each test
 * signs in and starts MainActivity with startSignedIn, or starts on the Profile tab through
 * ProfileTest.startOnProfile after putting favorites on the server. The tests move the main
 * looper's clock instead of waiting in real time: idle and click advance it, and loaded waits
 * until a track reports a duration. The player is a static singleton shared by every test, so the
 * @Before method stops it before each one.
 */
package com.zensalia.zensalia;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;
import com.zensalia.zensalia.project.service.MediaPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing from the lists, the player bar, the player and the notification. */
public class PlayerTest extends AppTestCase {

    /**
     * Held in a static field, so every test and every helper here queries the same player
     * instance.
     */
    static final CCPlayer player = CCPlayer.getInstance();

    /**
     * Runs before each test so that none starts with a song from the previous test, which
     * previousNextAndTheirEdgesInTheList relies on when it presses play with nothing loaded.
     */
    @Before
    public void nothingLoaded() {
        // The player outlives each test's application.
        player.stop(context);
    }

    /**
     * Static and taking the test as a parameter, so other test classes can start the same way;
     * once it returns, charts.get(0) and charts.get(1) can be indexed.
     */
    static MainActivity startSignedIn(AppTestCase test) throws Exception {
        test.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getPlaylistsAdapter().getItemAt(1).size() > 0); // the charts
        return main;
    }

    /**
     * Moves the looper's simulated clock forward by ms and runs the tasks that fall due, so
     * idle(5000) costs no real time.
     */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A positive duration is taken as the sign that a track has loaded; returning the id lets
     * callers compare it directly with the song they expect.
     */
    static int loaded() {
        waitFor(() -> player.getDuration() > 0);
        return player.getCurrentSongId();
    }

    /**
     * The 100 ms let the tasks posted by the click run before the caller asserts.
     */
    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle(100);
    }

    @Test
    public void playsPausesSkipsSeeksAndGoesOn() throws Exception {
        MainActivity main = startSignedIn(this);
        List<Song> charts = main.getPlaylistsAdapter().getItemAt(1);
        // Row 1 of the playlists list holds the charts, the same item startSignedIn waits for; its
        // listen button starts that list from its first song.
        row((RecyclerView) main.findViewById(R.id.playlists_rview), 1).findViewById(R.id.listen_button).performClick();
        assertEquals(charts.get(0).getId(), loaded());
        assertEquals(charts.get(0).getTrackTitle(), text(main, R.id.player_bar_title));
        View listControls = main.findViewById(R.id.playlist_play_controls);
        assertEquals(View.VISIBLE, listControls.findViewById(R.id.pause_button).getVisibility());

        idle(3000);
        click(main, R.id.player_bar_info); // opens the player
        main.findViewById(R.id.player_container).findViewById(R.id.pause_button).performClick();
        idle(100);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_bar_play).getVisibility());
        assertEquals(View.VISIBLE, listControls.findViewById(R.id.listen_button).getVisibility());
        // The position must not move while paused, even after 5 simulated seconds.
        long pausedAt = player.getCurrentPosition();
        idle(5000);
        assertEquals(pausedAt, player.getCurrentPosition());
        main.onBackPressed(); // closes it; the list's listen button resumes the list loaded
        listControls.findViewById(R.id.listen_button).performClick();
        // idle() runs only the tasks already due, without moving the clock, so the position can
        // only be at or after pausedAt.
        shadowOf(getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= pausedAt);

        // Next moves from charts[0] to charts[1]; a tap on row 0 of the charts list then loads
        // charts[0] again.
        click(main, R.id.player_bar_next);
        assertEquals(charts.get(1).getId(), loaded());
        row((RecyclerView) main.findViewById(R.id.charts_rview), 0).performClick();
        assertEquals(charts.get(0).getId(), loaded());

        SeekBar seekBar = main.findViewById(R.id.seek_bar);
        // Setting the progress does not seek on its own; the listener's start and stop tracking
        // calls below stand in for a drag. Progress 10000 plus the 1000 ms of play puts the
        // position in its 11th second, so position / 1000 is 11.
        seekBar.setProgress(10000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(1000);
        assertEquals(11, player.getCurrentPosition() / 1000);
        // The timer redraws once a second, so it shows the 11th second within the next one.
        for (int i = 0; i < 10 && !"00:11".equals(text(main, R.id.timer_start)); i++)
            idle(100);
        assertEquals("00:11", text(main, R.id.timer_start));

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Each volume key dispatched to the activity changes the music stream by exactly one step,
        // up and then back down.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Runs exactly the time left in the track, so the track ends and the player moves on to
        // charts[1] and keeps playing.
        idle(player.getDuration() - player.getCurrentPosition());
        assertEquals(charts.get(1).getId(), loaded());
        assertTrue(player.isPlaying());
    }

    @Test
    public void previousNextAndTheirEdgesInTheList() throws Exception {
        MainActivity main = startSignedIn(this);
        // The catalogue is shown in charts_rview with song ids one above their row, so row 7 is
        // song 8 and row 13 is song 14. With song 9 skipped, next goes from 8 to 10 and previous
        // from 10 back to 8.
        main.showPlaylist(PlaylistSource.PLAYLIST);
        idle(100);
        RecyclerView list = main.findViewById(R.id.charts_rview);
        click(main, R.id.player_bar_play); // nothing loaded: the list's first song
        assertEquals(1, loaded());
        // The catalogue's song 9 has ended (not available): next and previous pass over it.
        row(list, 7).performClick();
        assertEquals(8, loaded());
        click(main, R.id.player_bar_next);
        assertEquals(10, loaded());
        click(main, R.id.player_bar_prev);
        assertEquals(8, loaded());

        // After the first 2 seconds, previous and a tap on the playing row start the song again.
        idle(3000);
        click(main, R.id.player_bar_prev);
        assertEquals(8, player.getCurrentSongId());
        assertTrue(player.getCurrentPosition() < 1000);
        idle(3000);
        // A tap on the row already playing, 3 s in, also restarts the song rather than leaving it
        // unchanged.
        row(list, 7).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(8, player.getCurrentSongId());
        assertTrue(player.getCurrentPosition() < 1000);

        // The end of the last song goes back to the first one, paused.
        row(list, 13).performClick();
        assertEquals(14, loaded());
        idle(player.getDuration());
        assertEquals(1, loaded());
        idle(100);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_bar_play).getVisibility());
    }

    /** The Profile tab, once it shows these favorites of a new user, in their order. */
    private MainActivity startOnFavorites(int... ids) throws Exception {
        // The caller must pass at least one id, because with none the query stays empty and
        // substring(1) throws. Each id adds an encoded ids[i] pair led by '&', and substring(1)
        // drops the first '&'; for example, 9, 3, 5 gives ids%5B0%5D=9&ids%5B1%5D=3&ids%5B2%5D=5.
        signIn();
        String query = "";
        for (int i = 0; i < ids.length; i++)
            query += "&ids%5B" + i + "%5D=" + ids[i];
        request("PUT", "/api/favorites?" + query.substring(1), ApiManager.getInstance().getAccessToken(context));
        MainActivity main = ProfileTest.startOnProfile();
        RecyclerView favorites = main.findViewById(R.id.fav_rview);
        // Waits until the list shows exactly as many rows as ids were sent.
        waitFor(() -> favorites.getAdapter().getItemCount() == ids.length);
        return main;
    }

    @Test
    public void previousOverOnlyEndedSongsKeepsTheSongsPlace() throws Exception {
        // Song 9 has ended: previous early in song 3 starts it again, and next goes on to song 5.
        MainActivity main = startOnFavorites(9, 3, 5);
        // Row 1 is song 3, the second id in the order given.
        row((RecyclerView) main.findViewById(R.id.fav_rview), 1).performClick();
        assertEquals(3, loaded());
        click(main, R.id.player_bar_prev);
        assertEquals(3, player.getCurrentSongId());
        assertTrue(player.getCurrentPosition() < 1000);
        click(main, R.id.player_bar_next);
        assertEquals(5, loaded());
    }

    @Test
    public void aTrackEndingWithOnlyEndedSongsLeftStaysLoaded() throws Exception {
        MainActivity main = startOnFavorites(3, 9);
        RecyclerView favorites = main.findViewById(R.id.fav_rview);
        row(favorites, 0).performClick();
        assertEquals(3, loaded());
        // Song 3 leaves the favorites from the player, so only song 9, which has ended, is left.
        View unfav = main.findViewById(R.id.player_container).findViewById(R.id.player_favorited);
        // The unfavorite button is shown only once the player knows the song is a favorite, so the
        // test waits before clicking it.
        waitFor(() -> unfav.getVisibility() == View.VISIBLE);
        unfav.performClick();
        // The removal is finished, with one row left and the progress closed, before the track is
        // run to its end.
        waitFor(() -> favorites.getAdapter().getItemCount() == 1 && progressClosed());
        idle(player.getDuration());
        assertEquals(3, player.getCurrentSongId());
    }

    @Test
    public void notificationActionsReachThePlayer() throws Exception {
        MainActivity main = startSignedIn(this);
        List<Song> charts = main.getPlaylistsAdapter().getItemAt(1);
        main.showPlaylist(PlaylistSource.CHARTS);
        idle(100);
        row((RecyclerView) main.findViewById(R.id.charts_rview), 0).performClick();
        assertEquals(charts.get(0).getId(), loaded());

        // Play and pause share action slot 1, so sendAction waits until that slot has switched to
        // the action wanted.
        sendAction(1, CCPlayer.ACTION_PAUSE);
        assertFalse(player.isPlaying());
        sendAction(1, CCPlayer.ACTION_PLAY);
        assertTrue(player.isPlaying());
        sendAction(2, CCPlayer.ACTION_NEXT);
        assertEquals(charts.get(1).getId(), loaded());
        sendAction(0, CCPlayer.ACTION_PREVIOUS);
        assertEquals(charts.get(0).getId(), loaded());
    }

    /**
     * Waits until exactly one notification is posted and its action at index carries an intent
     * with the wanted action. That intent is then delivered to a newly built MediaPlayerService
     * through onStartCommand. The one-slot array carries the intent out of the lambda, which can
     * only capture effectively final locals.
     */
    private void sendAction(int index, String action) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            List<Notification> all = shadowOf(manager).getAllNotifications();
            if (all.size() != 1 || all.get(0).actions[index].actionIntent == null)
                return false;
            intent[0] = shadowOf(all.get(0).actions[index].actionIntent).getSavedIntent();
            return action.equals(intent[0].getAction());
        });
        Robolectric.buildService(MediaPlayerService.class, intent[0]).create().startCommand(0, 1);
        idle(100);
    }

    @Test
    public void aTrackThatCannotLoadStopsAndSaysSo() throws Exception {
        MainActivity main = startSignedIn(this);
        main.showPlaylist(PlaylistSource.CHARTS);
        idle(100);
        // The server is stopped before the tap, so the track cannot be fetched; the test expects
        // the connection alert and a player that is not playing.
        stopServer();
        row((RecyclerView) main.findViewById(R.id.charts_rview), 0).performClick();
        String title = main.getString(R.string.alert_internet_title);
        shownDialog(dialog -> dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString()));
        assertFalse(player.isPlaying());
    }
}
